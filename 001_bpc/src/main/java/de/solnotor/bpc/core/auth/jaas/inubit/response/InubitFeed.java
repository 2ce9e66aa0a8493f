/*
 * Binds an XML document whose root element is "feed" to plain Java objects through JAXB. Each
 * repeated "entry" child becomes one Entry, and each entry's optional user, usernames, group, role
 * and right children map onto the small nested classes. Those classes expose their values as
 * public fields.
 */
package de.solnotor.bpc.core.auth.jaas.inubit.response;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "feed")
public class InubitFeed {

    private static final Logger LOG = Logger.getLogger(InubitFeed.class.getName());

    /**
     * Each "entry" child becomes one list element, kept in document order.
     */
    @XmlElement(name = "entry")
    public List<Entry> entries;

    /**
     * FIELD access binds the public fields directly; any child element missing from an entry
     * leaves its field null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {
        @XmlElement
        public User user;

        @XmlElement
        public Usernames usernames;

        @XmlElement
        public Group group;

        @XmlElement
        public Role role;

        @XmlElement
        public Right right;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class User {
        @XmlElement
        public String id;
        @XmlElement
        public String name;
        @XmlElement
        public String firstName;
        @XmlElement
        public String lastName;
        @XmlElement
        public String email;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Usernames {
        @XmlElement
        public String list;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Group {
        @XmlElement
        public String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Role {
        @XmlElement
        public String name;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Right {
        @XmlElement
        public String name;
    }
}
