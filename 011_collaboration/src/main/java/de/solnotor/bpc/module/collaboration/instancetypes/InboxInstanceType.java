/*
 * Instance type named "inbox", using the inbox default settings file.
 */
package de.solnotor.bpc.module.collaboration.instancetypes;

public class InboxInstanceType extends BaseInstanceType implements CollaborationInstanceType{


    public InboxInstanceType() {
        super("inbox");
    }


}
