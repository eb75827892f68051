package io.taltenor.clientsync.utils;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;

/**
 * This class is just to create a recipient of the output from a HATEOAS response.
 * @param <C> the type of the embedded elements
 */
public class HateoasSet<C> {

    /**
     * Jackson fills this from the "_embedded" object of a HATEOAS response; it stays null when the
     * response has no such object.
     */
    @JsonProperty("_embedded")
    private HateoasEmbedded<C> embedded;

    public static <C> HateoasSet<C> create(String name, Set<C> content) {
        HateoasSet<C> results = new HateoasSet<>();
        HateoasEmbedded<C> embedded = new HateoasEmbedded<>();
        // The name plays no part once stored, so any collection key works here.
        embedded.setContent(name, content);
        results.set(embedded);
        return results;
    }

    public Set<C> get() {
        // A missing "_embedded" object gives an empty set rather than null; the set held otherwise
        // is returned as is, not copied.
        if(embedded==null) return Collections.emptySet();
        return embedded.content;
    }

    @JsonAlias("_embedded")
    private void set(HateoasEmbedded<C> embedded) {
        this.embedded = embedded;
    }

    private static class HateoasEmbedded<C> {

        @JsonIgnore
        private Set<C> content;

        /**
         * Expects the property name to be dynamic so its value is grabbed with an <code>@JsonAnySetter</code>
         * @param name param is necessary but ignored for this purpose.
         * @param content will be the content assigned to our member content
         */
        @JsonAnySetter
        public void setContent(String name, Set<C> content) {
            // Each dynamic property replaces the previous one, so when "_embedded" holds several
            // keys only the last set read is kept.
            this.content = content;
        }
    }
}
