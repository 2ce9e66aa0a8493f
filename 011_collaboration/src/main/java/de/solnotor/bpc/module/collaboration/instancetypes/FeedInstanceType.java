/*
 * Instance type named "feed", using the feed default settings file.
 */
package de.solnotor.bpc.module.collaboration.instancetypes;

public class FeedInstanceType extends BaseInstanceType implements CollaborationInstanceType {


    public FeedInstanceType() {
        super("feed");
    }

}
