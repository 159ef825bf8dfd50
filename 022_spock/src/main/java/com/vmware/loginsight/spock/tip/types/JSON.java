package com.vmware.loginsight.spock.tip.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.text.ParseException;

public class JSON extends ParseableFieldType<JsonNode> {
  static {
    getRegistry().register(Any.class, JSON.class);
  }

  public JSON() {
    // Field initializers run before this body, so parser and tester are already set when
    // makeParser captures them; one context covers arrays, the other objects.
    initialize(
          makeParser("\\[", "]"),
          makeParser("\\{", "}")
        );
  }

  private ContextualParser makeParser(String start, String end) {
    return
      new ContextualParser(start, end, parser, tester);
  }

  private final Parser parser = new Parser() {
    @Override
    public JsonNode parse(String s) throws ParseException {
      // Any parse failure is reported as a ParseException.
      if(JsonUtils.isValidJson(s)) {
        // The validity check comes first; a parse that still throws ends in the same
        // ParseException.
        try {
          return JsonUtils.parseWithException(s);
        }
        catch(Exception e) { /* Falls through to the ParseException below */ }
      }
      throw new ParseException("'" + s + "' is not JSON", 0);
    }
  };

  // JSON-parsing alone is not discriminating enough: many incorrect parses will succeed.
  // As such, we require that JSON contain enough substance to provide us with assurance
  // that the JSON is as advertised, and not, e.g., simply the string "[bracket_capture]"
  private final Tester tester = new Tester() {

    @Override
    public boolean test(JsonNode json) {
      if(json.isArray()) {
        return json.size() > 1; // Avoid extremely common array values such as "[1]"
      }
      else if(json.isObject()) {
        // Objects need at least one member, so "{}" is rejected; scalars such as numbers or
        // strings never pass.
        return json.size() > 0;
      }
      else {
        return false;
      }
    }

  };
}
