/*
 * Holds a file's name, path and last-modified time as public, mutable fields.
 */
package com.dralaria.husa.bean;

public class FileInfo{
        public String name;
        public String path;
        public long lastModified;
    }
