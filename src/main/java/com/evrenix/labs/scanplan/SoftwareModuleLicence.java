/*
 * Holds one library's name, author, licence name and licence URL, fixed at construction and
 * exposed through getters only. LicencesFragment fills author with an empty string and opens the
 * URL for tapped rows.
 */
package com.evrenix.labs.scanplan;

public class SoftwareModuleLicence {


    private String name;
    private String author;
    private String licence;
    private String licenceUrl;

    public SoftwareModuleLicence(String aname, String aauthor, String alicence, String licenceUrl) {

        name = aname;
        author = aauthor;
        licence = alicence;
        this.licenceUrl = licenceUrl;

    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getLicence() {
        return licence;
    }

    public String getLicenceUrl() {
        return licenceUrl;
    }
}
