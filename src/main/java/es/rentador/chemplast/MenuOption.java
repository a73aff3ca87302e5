package es.rentador.chemplast;

import android.os.Bundle;

/**
 * One drawer row. cls is a Fragment, an Activity or a ContextAction class; null makes the row a
 * heading. level 1 rows are indented. networking rows show a lock while nobody is logged in.
 */
public class MenuOption {
    public String key;
    public String title;
    public int icon;
    public Class<?> cls;
    public int level;
    public boolean networking;
    public String url;
    public String filter = "";
    public Bundle params = new Bundle();

    public MenuOption(String key, String title, int icon, Class<?> cls, int level, boolean networking, String url) {
        this.key = key;
        this.title = title;
        this.icon = icon;
        this.cls = cls;
        this.level = level;
        this.networking = networking;
        this.url = url;
    }

    public MenuOption(String key, String title, int icon, Class<?> cls, int level, boolean networking, String url, String filter) {
        this(key, title, icon, cls, level, networking, url);
        this.filter = filter;
    }

    public MenuOption(String key, String title, int icon, Class<?> cls, int level, boolean networking, String url, String filter, Bundle params) {
        this(key, title, icon, cls, level, networking, url, filter);
        this.params = params;
    }
}
