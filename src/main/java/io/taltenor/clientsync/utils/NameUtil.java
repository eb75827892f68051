package io.taltenor.clientsync.utils;

import lombok.experimental.UtilityClass;

import org.springframework.util.Assert;

@UtilityClass
public class NameUtil {

    /**
     * Strip unwanted characters
     * Per AAD Rules
     * Your display name must be at least four characters long and it can be up to 64 characters long.
     * You can't start or end your display name with a special character.
     * The only special characters allowed are hyphen (-), period (.), and space ( ).
     * @param name the name to normalize.
     * @return normalized name.
     */
    public static String normalize(String name) {
        // Order matters below: truncating to 64 can leave a trailing special character, so the end
        // trim runs after it. For example, "--a@b!c d" becomes "a b c d".
        Assert.notNull(name, "Null AAD Client Name.");
        String original = name;
        //strip invalid characters
        name = name.replaceAll("[^A-Za-z0-9 .\\-]+", " ");
        //can't start with a special character
        name = name.replaceAll("^[^A-Za-z0-9]+","");
        //can't be longer than 64 characters
        if(name.length()>64) name = name.substring(0,64);
        //can't end with a special character
        name = name.replaceAll("[^A-Za-z0-9]+$","");
        //if we have too few characters, throw an exception
        if(name.length()<4) throw new IllegalArgumentException(String.format("%s when normalized " +
                "to '%s' is too short. (min 4)", original, name));
        // Result is 4 to 64 characters of letters, digits, hyphen, period and space, starting and
        // ending with a letter or digit.
        return name;
    }

}
