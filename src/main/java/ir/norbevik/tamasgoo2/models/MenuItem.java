package ir.norbevik.tamasgoo2.models;

/**
 * One entry of the sliding menu: its label, icon and the action name that doAction matches.
 */
public class MenuItem {
    public String title;
    public int icon;
    public String name;
    public Object data;

    public MenuItem(String title, int icon, String name, Object data) {
        this.title = title;
        this.icon = icon;
        this.name = name;
        this.data = data;
    }
}
