/*
 * Holds a person's id, name, employee id, designation and image bytes. The four-argument
 * constructor leaves the image null, and updateImage replaces it later.
 */
package com.pelvania.inovacemini.model;

public class Person {
    public long id;
    public String name;
    public String employee_id;
    public String designation;
    public byte[] image;


    public Person(long id, String name, String employee_id, String designation) {
        this.id = id;
        this.name = name;
        this.employee_id = employee_id;
        this.designation = designation;
        this.image = null;
    }

    public Person(long id, String name, String employee_id, String designation, byte[] image) {
        this.id = id;
        this.name = name;
        this.employee_id = employee_id;
        this.designation = designation;
        this.image = image;
    }

    public void updateImage(byte[] image) {
        // Stores the caller's array itself without a copy, so later changes the caller makes to
        // that array show through here.
        this.image = image;
    }
}
