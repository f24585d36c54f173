/*
 * Generic page of results: the elements plus a next-page marker string.
 */
package com.pririmex.offlinesurveys.Models;

import java.util.ArrayList;

public class MailingLists<T> {
    public ArrayList<T> elements;
    public String nextPage;
}
