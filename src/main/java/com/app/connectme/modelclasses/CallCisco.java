/*
 * A plain holder of three string properties, each starting empty, so an unset entry reads as "".
 */
package com.app.connectme.modelclasses;

/**
 * One office directory entry: a person's name, office and extension.
 */
public class CallCisco {

    /**
     * These are package-private, so other classes in modelclasses can read them without the
     * getters.
     */
    String name = "", extension = "", office = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }
}
