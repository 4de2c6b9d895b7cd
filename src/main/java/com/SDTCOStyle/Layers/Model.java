package com.SDTCOStyle.Layers;

import java.util.List;

/**
 * One row of a table: what it shows and what a tap on it does.
 */
public class Model {

    /**
     * html: the row only shows Text as HTML; page: a tap opens its page; pay: a tap opens the purchase.
     */
    public enum eventType {
        /**
         * Parser matches these names exactly, case included, against a row's Type, so renaming one
         * makes rows with the old name fail to parse.
         */
        html, page, pay
    }

    /**
     * What the row opens: the paragraphs of its page.
     */
    public static class Event {
        public List<String> Page;

        public Event(List<String> Page) {
            this.Page = Page;
        }
    }

    public String Text;
    /**
     * Hidden rows are dropped by Config.getUnHides.
     */
    public boolean Hide;
    public String Description;
    public eventType Type;
    /**
     * Null when the row has no Page, because Parser builds an Event only then.
     */
    public Event e;

    public Model(String Text, boolean Hide, String Description, eventType Type, Event e) {
        this.Text = Text;
        this.Hide = Hide;
        this.Description = Description;
        this.Type = Type;
        this.e = e;
    }
}
