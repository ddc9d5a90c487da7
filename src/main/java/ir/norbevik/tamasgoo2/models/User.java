/*
 * Minimal user record whose constructor normalizes the name in the same way Contact does.
 */
package ir.norbevik.tamasgoo2.models;

public class User {
    public long id;
    public String name = "";
    public String lastname = "";
    public String mobile = "";
    public String email = "";

    public User(long id, String name) {
        this.id = id;
        this.name = this.clear_name(name);
    }
    /**
     * Unlike in Contact, a null name throws NullPointerException here.
     */
    public String clear_name(String name)
    {

        name = name.replace("\u064a","\u06cc");
        return name;
    }
}
