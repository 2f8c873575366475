/*
 * Holds one fingerprint record: a slot number, the id of the person it belongs to, and template
 * bytes, which the two-argument constructor leaves null.
 */
package com.pelvania.inovacemini.model;

public class Fingerprint {
    public int slot;
    public long person_id;
    public byte[] template_data;

    public Fingerprint(int slot, long person_id) {
        this.slot = slot;
        this.person_id = person_id;
        this.template_data = null;
    }

    public Fingerprint(int slot, long person_id,byte[] template_data) {
        this.slot = slot;
        this.person_id = person_id;
        this.template_data = template_data;
    }


}
