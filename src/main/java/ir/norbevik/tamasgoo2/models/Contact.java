/*
 * Holds one caller entry as plain public fields: display name, alias and phone, per-contact
 * switches for calls, SMS, incoming SMS and headset, a sound type and three TTS payloads.
 * Constructors of growing length fill these fields and leave the rest at their declared defaults,
 * and every constructor passes name, and alias where given, through clear_name.
 */
package ir.norbevik.tamasgoo2.models;

public class Contact {
    public long id;
    public String name = "";
    public String alias = "";
    public String phone = "";
    public String status = "";
    public String sound_type = "";
    public boolean active = true;
    public boolean active_sms = true;
    public boolean active_call = true;
    public boolean active_incoming_sms = true;
    public boolean active_headset = false;
    public boolean has_tts = true;

    public String tts_name = "";
    public String tts_phone = "";
    public String tts_alias = "";
    public int thumbnailId = 0;


    /**
     * Alias, sound_type and all switches keep their defaults here, so a contact built this way is
     * enabled for everything except headset and has has_tts set to true.
     */
    public Contact(long id, String name, String phone,int thumbnailId) {
        this.id = id;
        this.name = this.clear_name(name);
        this.phone = phone;
        this.thumbnailId = thumbnailId;
    }
    public Contact(long id, String name, String phone, String alias, String sound_type,
                   Boolean active,int thumbnailId) {
        this.id = id;
        this.name = this.clear_name(name);
        this.phone = phone;
        this.alias = this.clear_name(alias);
        this.sound_type = sound_type;
        this.active = active;
        this.thumbnailId = thumbnailId;
    }

    /**
     * id, active and has_tts are boxed and are unboxed on assignment, so passing null for any of
     * them throws NullPointerException.
     */
    public Contact(Long id, String name, String phone, String alias, String sound_type, Boolean active,
                   Boolean has_tts,int thumbnailId) {
        this.id = id;
        this.name = this.clear_name(name);
        this.phone = phone;
        this.alias = this.clear_name(alias);
        this.sound_type = sound_type;
        this.active = active;
        this.has_tts = has_tts;
        this.thumbnailId = thumbnailId;
    }

    /**
     * Only name and alias are normalized; phone and the three tts_ values are stored as given.
     */
    public Contact(Long id, String name, String phone, String alias, String sound_type,
                   boolean active, boolean active_call, boolean active_incoming_sms,
                   boolean active_sms, boolean active_headset, boolean has_tts,int thumbnailId,
                    String tts_name, String tts_phone, String tts_alias) {
        this.id = id;
        this.name = this.clear_name(name);
        this.phone = phone;
        this.alias = this.clear_name(alias);
        this.sound_type = sound_type;
        this.active = active;
        this.active_sms = active_sms;
        this.active_call = active_call;
        this.active_incoming_sms = active_incoming_sms;
        this.active_headset = active_headset;
        this.has_tts = has_tts;
        this.thumbnailId = thumbnailId;

        this.tts_name = tts_name;
        this.tts_phone = tts_phone;
        this.tts_alias = tts_alias;
    }
    /**
     * Null and empty input both give an empty string; otherwise each Arabic yeh (U+064A) becomes
     * Persian yeh (U+06CC), so names compare alike whichever yeh they were typed with.
     */
    public String clear_name(String name)
    {
        if(name == null)
            return "";
        if(name.equals("")) return "";
        name = name.replace("\u064a","\u06cc");
        return name;
    }

}
