/*
 * Plain holder for a list of Directory entries and a nextPage string.
 */
package com.pririmex.offlinesurveys.Models;

import java.util.ArrayList;

public class Directories {
    public ArrayList<Directory> elements;
    public String nextPage;
}
