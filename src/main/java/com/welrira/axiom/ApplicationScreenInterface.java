/*
 * Operations every screen implements; only save and delete declare checked exceptions.
 */
package com.welrira.axiom;

interface ApplicationScreenInterface {

    void init();

    void clearFilter();

    void clear();

    void find();

    void add();

    void save() throws Exception;

    void delete() throws Exception;

    boolean modified();
}
