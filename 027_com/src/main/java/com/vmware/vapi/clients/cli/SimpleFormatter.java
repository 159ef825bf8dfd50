package com.vmware.vapi.clients.cli;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Simple Formatter which prints fields from left to right.
 * 
 */
public class SimpleFormatter implements Formatter {

	/**
	 * Get an indent string for the given indent level.
	 * 
	 * @param indent
	 *            level of the text returned
	 * @return String indent of the specified level
	 */
	private String getIndent(int indent) {
		// Level -1 gives no indent. Other levels give three spaces each, so level 2 gives 6
		// spaces.
		if (indent == -1) {
			return "";
		}
		char[] chars = new char[indent * 3];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = ' ';
		}
		return new String(chars);
	}

	/**
	 * Print an integer value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param iVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            control how many spaces to print--ignored in the identity
	 *            convertor
	 */
	private void format(PrintStream out, IntegerValue iVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {
		out.print(iVal.getValue());
	}

	/**
	 * Print a Double value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param dVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            control how many spaces to print--ignored in the identity
	 *            convertor
	 */
	private void format(PrintStream out, DoubleValue dVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {
		out.print(dVal.getValue());
	}

	/**
	 * Print a Boolean value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param bVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            control how many spaces to print--ignored in the identity
	 *            converter
	 */
	private void format(PrintStream out, BooleanValue bVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {
		if (bVal.getValue()) {
			out.print("true");
		} else {
			out.print("false");
		}
	}

	/**
	 * Print a String value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param sVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            control how many spaces to print--ignored in the identity
	 *            convertor
	 */
	private void format(PrintStream out, StringValue sVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {
		out.print(sVal.getValue());
	}

	/**
	 * Print a Secret value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param sVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            control how many spaces to print--ignored in the identity
	 *            convertor
	 */
	private void format(PrintStream out, SecretValue sVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {
		out.print(sVal.getValue());
	}

	/**
	 * Print a ListValue value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param lVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            indentation level of nested structures
	 */
	private void format(PrintStream out, ListValue lVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {

		// An empty list prints as "[]" regardless of its element type.
		if (lVal.size() == 0) {
			out.print("[]");
		} else {
			DataValue first = lVal.get(0);
			// Only the first element decides the layout. Lists of structures print one entry per
			// block; anything else prints inline.
			if (first.getType() == DataType.STRUCTURE) {
				out.println("");
				for (DataValue entry : lVal) {
					// Top-level entries stay at the caller's level; nested lists push each entry
					// one level deeper.
					if (indent == 0) {
						format(out, entry, fieldMap, params, indent);
					} else {
						format(out, entry, fieldMap, params, indent + 1);
					}
					out.println("");
				}
			} else {
				// Handle the List of base types

				out.print("[");
				Iterator<DataValue> itr = lVal.iterator();
				while (itr.hasNext()) {
					// Inline elements are scalars, so their indent is irrelevant and 0 is passed.
					format(out, itr.next(), fieldMap, params, 0);
					if (itr.hasNext()) {
						out.print(",");
					}
				}
				out.print("]");

			}
		}

	}

	/**
	 * Print a StructValue value to the PrintStream.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param sVal
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            indentation level of the structure header
	 */
	private void format(PrintStream out, StructValue sVal,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {

		String structIndent = getIndent(indent);
		String fieldIndent = getIndent(indent + 1);

		List<String> fields = new LinkedList<String>();
		// The "fields:<struct name>" parameter is a comma-separated list used verbatim, with no
		// trimming, so "a, b" asks for the field " b".
		if (params.containsKey("fields:" + sVal.getName())) {
			fields = Arrays.asList(params.get("fields:" + sVal.getName())
					.split(","));
		} else {
			fields.addAll(sVal.getFieldNames());
		}

		// Should we align into nice columns?
		int maxField = 0;
		// Alignment width is the longest pretty name among the listed fields; fields without a
		// mapping do not count. For "Name" and "Type" the width is 4, giving "%-4s: ".
		if (params.containsKey("align-fields:" + sVal.getName())) {
			for (String field : fields) {
				if (fieldMap.containsKey(field)) {
					maxField = Math.max(maxField, fieldMap.get(field).length());
				}
			}
		}

		// Print the struct header (if not turned off)
		String header;
		if (params.containsKey("header:" + sVal.getName())) {
			header = params.get("header:" + sVal.getName());
			// The greedy leading ".*" makes each pass capture the last %name% pair, so
			// placeholders are filled right to left. For "%name% (%id%)", id is replaced first,
			// then name. A field that is absent becomes an empty string.
			if (header.contains("%")) {
				// Replace each %field% placeholder with the field's value
				Pattern p = Pattern.compile(".*%(.+)%.*");

				Matcher m = p.matcher(header);

				while (m.matches()) {
					String replace = m.group(1);

					Pattern sub = Pattern.compile("%" + replace + "%");
					Matcher subM = sub.matcher(header);
					String val = "";
					try {
						DataValue dVal = sVal.getField(replace);
						if (dVal != null) {
							val = dVal.toString();
						}
					} catch (CoreException e) {
						val = "Unable to get field '" + replace + "'";
					}
					// replaceAll replaces every occurrence of the same placeholder in one pass.
					header = subM.replaceAll(Matcher.quoteReplacement(val));

					// Match again to look for other fields
					m = p.matcher(header);
				}
			}
		} else {
			header = sVal.getName();
		}

		// A header parameter of exactly "<NONE>" suppresses the header line. The fields still
		// print.
		if (!header.equals("<NONE>")) {
			out.println(structIndent + header + ":");
		}

		// Print the fields
		String format = "%s: ";
		if (maxField > 0) {
			// With no alignment the name is followed directly by ": ", with no padding.
			format = "%-" + maxField + "s: ";
		}

		for (String field : fields) {
			try {
				DataValue v = sVal.getField(field);
				if (v == null) {
					out.println("Error getting field " + field);
				} else {
					// Field lines sit one level below the header, while their values are formatted
					// two levels below it.
					out.print(fieldIndent + String.format(format, fieldMap.getOrDefault(field, field)));
					// Print the fields
					if (v.getType() == DataType.STRUCTURE) {
						// A nested structure starts on its own line so its header does not follow
						// this field's name.
						out.println("");
						format(out, v, fieldMap, params, indent + 2);
						out.println("");
					} else {
						format(out, v, fieldMap, params, indent + 2);
						out.println("");
					}
				}
			} catch (CoreException ex) {
				out.println("Unable to get field '" + field + "'");
			}
		}
	}

	/**
	 * Print a DataValue object to the PrintStream using a recursive
	 * depth-first-search.
	 * 
	 * @param out
	 *            PrintStream to write to
	 * @param output
	 *            value to write
	 * @param fieldMap
	 *            map of the fields names to pretty names.
	 * @param params
	 *            attributes of the formatting request
	 * @param indent
	 *            indentation level of nested structures
	 */
	public void format(PrintStream out, DataValue output,
			Map<String, String> fieldMap, Map<String, String> params, int indent) {

		DataType type = output.getType();
		switch (type) {
		case INTEGER:
			format(out, (IntegerValue) output, fieldMap, params, indent);
			break;
		case DOUBLE:
			format(out, (DoubleValue) output, fieldMap, params, indent);
			break;
		case BOOLEAN:
			format(out, (BooleanValue) output, fieldMap, params, indent);
			break;
		case STRING:
			format(out, (StringValue) output, fieldMap, params, indent);
			break;
		case SECRET:
			format(out, (SecretValue) output, fieldMap, params, indent);
			break;
		case STRUCTURE:
			format(out, (StructValue) output, fieldMap, params, indent);
			break;
		case LIST:
			format(out, (ListValue) output, fieldMap, params, indent);
			break;
		case OPTIONAL:
			OptionalValue opt = (OptionalValue) output;
			// An unset optional prints nothing, leaving only the caller's newline.
			if (opt.isSet()) {
				// Then we set the format to the Inner type of the Optional
				DataValue inner = opt.getValue();
				format(out, inner, fieldMap, params, indent);
			}
			break;
		default:
			out.println("Invalid DataType");
		}
	}

	@Override
	public void format(PrintStream out, DataValue output,
			Map<String, String> fieldMap, Map<String, String> params) {
		if (output == null) {
			// This message goes to System.out, not to the stream passed in.
			System.out.println("Invalid null output passed to formatter");
		} else {
			format(out, output, fieldMap, params, 0);
			// Scalar formatters do not end the line, so the top-level call adds the final newline.
			out.println("");
		}
	}
}
