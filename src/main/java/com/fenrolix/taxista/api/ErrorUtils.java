package com.fenrolix.taxista.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the server's message out of a failed response's JSON body ({"message": "..."} or
 * {"error": "..."}).
 */
public class ErrorUtils {

    private static final String[] MESSAGE_KEYS = {"message", "error"};

    /**
     * Returns the body's message, or defaultMessage when there is no error body, it is not a JSON
     * object or it carries no non-empty message. The error body is consumed.
     */
    public static String validateError(Response<?> response, String defaultMessage) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            return defaultMessage;
        }
        try {
            JsonElement json = JsonParser.parseString(errorBody.string());
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                for (String key : MESSAGE_KEYS) {
                    JsonElement value = object.get(key);
                    if (value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty()) {
                        return value.getAsString();
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            // Unreadable or not JSON: the default message applies.
        }
        return defaultMessage;
    }
}
