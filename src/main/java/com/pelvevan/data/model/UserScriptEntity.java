/*
 * Holds one user script row as mutable fields with plain getters and setters. The strings start as
 * "", so a fresh entity reads empty text rather than null until a setter stores something else.
 * The id is 0 until set.
 */
package com.pelvevan.data.model;

/**
 * One user script row. encodedValue is the script text in Base64.
 */
public class UserScriptEntity {

    private int id;

    private String name = "";

    private String description = "";

    private String encodedValue = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEncodedValue() {
        return encodedValue;
    }

    public void setEncodedValue(String encodedValue) {
        this.encodedValue = encodedValue;
    }
}
