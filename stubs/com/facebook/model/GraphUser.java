/*
 * Stand-in for the old Facebook SDK's GraphUser (the /me object); see GraphObject.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    String getBirthday();

    String getLink();
}
