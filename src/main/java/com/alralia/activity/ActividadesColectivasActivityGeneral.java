package com.alralia.activity;

/**
 * The group-class timetable before login (the pre-login screen's button): the same list, for no
 * person and read-only.
 */
public class ActividadesColectivasActivityGeneral extends ActividadesColectivasActivity {

    @Override
    protected boolean canBook() {
        // Read-only before login: there is no person to book for.
        return false;
    }

    @Override
    protected String personParams() {
        return "";
    }
}
