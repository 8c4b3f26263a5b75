/*
 * Turns a hello body into a handler call or a ParseError. parse first resets parseError, then
 * reads the body with Jackson. It rejects anything that is not a JSON object, and turns a non-null
 * error member into a ParseError. Otherwise it hands the object to handler.parseResponse, whose
 * false return counts as an empty answer.
 */
package app.network2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import app.parser.ParseError;

/** Reads a hello answer: a JSON object, or {"error": {"code", "message"}}. */
public class HelloParser {
    /** Why the last parse failed; null after a parse that succeeded. */
    public ParseError parseError;

    public boolean parse(String body, HelloResponseHandler handler) {
        // Reset so that an error from the previous parse does not survive a good one.
        parseError = null;
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(body);
        } catch (IOException e) {
            parseError = new ParseError(ParseError.BAD_RESPONSE, "Invalid hello response: " + e.getMessage());
            return false;
        }
        // Arrays and scalars are rejected as well as a null root.
        if (root == null || !root.isObject()) {
            parseError = new ParseError(ParseError.BAD_RESPONSE, "Invalid hello response");
            return false;
        }
        JsonNode error = root.get("error");
        if (error != null && !error.isNull()) {
            // A missing code becomes BAD_RESPONSE and a missing message becomes "": for example,
            // {"error":{"message":"x"}} yields BAD_RESPONSE with "x".
            parseError = new ParseError(error.path("code").asInt(ParseError.BAD_RESPONSE), error.path("message").asText(""));
            return false;
        }
        if (!handler.parseResponse(root)) {
            parseError = new ParseError(ParseError.BAD_RESPONSE, "Empty hello response");
            return false;
        }
        return true;
    }
}
