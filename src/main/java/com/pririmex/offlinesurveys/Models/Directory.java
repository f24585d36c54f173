/*
 * Plain data holder for a directory's name and id strings.
 */
package com.pririmex.offlinesurveys.Models;

public class Directory {
    public String name;
    public String directoryId;
}
