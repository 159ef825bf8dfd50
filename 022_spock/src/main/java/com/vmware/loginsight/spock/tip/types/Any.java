/*
 * A catch-all field type whose inspector accepts any substring. Loading the class registers it
 * with the shared registry. When isAny() holds, it reports the fixed name "string".
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.spock.tip.BaseInspector;
import com.vmware.loginsight.spock.tip.FieldTypeImpl;
import com.vmware.loginsight.spock.tip.Inspector;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;

public class Any extends FieldTypeImpl {
  static {
    getRegistry().register(Any.class);
  }

  public Any() {
    // Instance field initializers run before this body, so inspector is already built when it is
    // installed here.
    setInspector(inspector);
  }

  private static final String ANY_NAME = "string";

  @Override
  public String getName() {
    // The fixed name is used only while isAny() holds; otherwise naming is left to the superclass.
    return isAny() ? ANY_NAME : super.getName();
  }

  // Accepts every value
  private final Inspector inspector = createBaseInspector().setAcceptor(new BaseInspector.Tester() {
    @Override
    public boolean apply(AnnotatedSubstring value) {
      return true;
    }
  });
}
