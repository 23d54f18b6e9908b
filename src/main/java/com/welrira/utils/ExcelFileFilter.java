package com.welrira.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing folders and Excel workbooks (.xls, .xlsx).
 */
public class ExcelFileFilter extends FileFilter {

    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        return file.isDirectory() || name.endsWith(".xls") || name.endsWith(".xlsx");
    }

    public String getDescription() {
        return "Excel Files (*.xls, *.xlsx)";
    }
}
