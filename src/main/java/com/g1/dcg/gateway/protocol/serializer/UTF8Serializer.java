/*
 * Converts a Message to length-framed UTF-8 text and back. write calls format, which emits the
 * header, context, options, error and table lines through writeEntries, writeTable, line and
 * escape, and then prefixes the byte count. read checks that count, decodes the bytes strictly and
 * passes the text to parse, which walks it line by line with the Lines cursor in the same order
 * the writer emits them. Child tables recurse through writeTable on one side and readRow and
 * readChildRows on the other. Any change to the sections or their order has to be made on both
 * sides.
 */
package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataColumnList;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes gateway messages as UTF-8 text. Each message is framed by its length in bytes (a big-endian
 * int) and holds tab-separated lines:
 *
 * <pre>
 * UTF8     version
 * CONTEXT  n        then n lines: name value
 * OPTIONS  n        then n lines: name value
 * ERROR    value
 * table:   COLUMNS name...  /  ROWS n  /  per row: ROW value...  CHILDREN k  then k times: GROUP name, table
 * END
 * </pre>
 *
 * In a field a backslash, tab, newline and carriage return are written \\, \t, \n and \r; a null is \N.
 */
public class UTF8Serializer
{
	private static final String FORMAT = "UTF8";
	private static final String CONTEXT = "CONTEXT";
	private static final String OPTIONS = "OPTIONS";
	private static final String ERROR = "ERROR";
	private static final String COLUMNS = "COLUMNS";
	private static final String ROWS = "ROWS";
	private static final String ROW = "ROW";
	private static final String CHILDREN = "CHILDREN";
	private static final String GROUP = "GROUP";
	private static final String END = "END";
	private static final String NULL = "\\N";
	/**
	 * The cap is 268,435,456 bytes in both directions, so a corrupt length prefix cannot make read
	 * allocate an arbitrarily large array.
	 */
	private static final int MAX_MESSAGE_BYTES = 256 * 1024 * 1024;

	private final String version;

	public UTF8Serializer(String version)
	{
		// A null version is written as an empty field, not as \N, so the header line still has
		// exactly two fields.
		this.version = version != null ? version : "";
	}

	public Message read(DataInput input) throws IOException, SerializationException
	{
		int length = input.readInt();
		// DataInput.readInt reads big-endian. The length is rejected before the buffer is
		// allocated.
		if (length < 0 || length > MAX_MESSAGE_BYTES)
		{
			throw new SerializationException("Invalid message length: " + length);
		}
		byte[] bytes = new byte[length];
		// readFully blocks until every byte has arrived and throws EOFException if the stream ends
		// first.
		input.readFully(bytes);
		String text;
		try
		{
			// With a plain new String, malformed bytes would silently become U+FFFD; REPORT makes
			// them throw CharacterCodingException instead.
			text = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes))
					.toString();
		}
		catch (CharacterCodingException e)
		{
			throw new SerializationException("Message is not valid UTF-8", e);
		}
		return parse(text);
	}

	public void write(DataOutput output, Message message) throws IOException, SerializationException
	{
		if (message == null)
		{
			throw new SerializationException("Cannot write a null message");
		}
		// The limit is checked on the encoded bytes, not on the char count, because a non-ASCII
		// character takes two to four bytes in UTF-8.
		byte[] bytes = format(message).getBytes(StandardCharsets.UTF_8);
		if (bytes.length > MAX_MESSAGE_BYTES)
		{
			throw new SerializationException("Message too large: " + bytes.length + " bytes");
		}
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	private String format(Message message)
	{
		StringBuilder text = new StringBuilder();
		line(text, FORMAT, escape(version));
		writeEntries(text, CONTEXT, message.getContext());
		writeEntries(text, OPTIONS, message.getOptions());
		line(text, ERROR, escape(message.getError()));
		DataTable table = message.getDataTable();
		// Rows are read through the table's iterator, not getRows, so a subclass that overrides
		// iterator to present converted copies is what gets written.
		List<DataRow> rows = new ArrayList<DataRow>();
		for (DataRow row : table)
		{
			rows.add(row);
		}
		writeTable(text, table.getColumns().getNames(), rows);
		line(text, END);
		return text.toString();
	}

	private void writeEntries(StringBuilder text, String section, Map<String, String> entries)
	{
		// The count line comes first so that the reader knows how many of the following lines
		// belong to this section.
		line(text, section, Integer.toString(entries.size()));
		for (Map.Entry<String, String> entry : entries.entrySet())
		{
			line(text, escape(entry.getKey()), escape(entry.getValue()));
		}
	}

	private void writeTable(StringBuilder text, List<String> tableColumns, List<DataRow> rows)
	{
		// The header is the union of the table's columns and every row's own columns, in
		// first-seen order. For example, table columns [a, b] and a row with [b, c] give the
		// header a, b, c.
		Set<String> names = new LinkedHashSet<String>(tableColumns);
		for (DataRow row : rows)
		{
			names.addAll(row.getColumns().getNames());
		}
		List<String> columns = new ArrayList<String>(names);

		// This array is reused for every ROW line, so each ROW has exactly one field more than the
		// header, which readRow requires.
		String[] fields = new String[columns.size() + 1];
		fields[0] = COLUMNS;
		for (int i = 0; i < columns.size(); i++)
		{
			fields[i + 1] = escape(columns.get(i));
		}
		line(text, fields);
		line(text, ROWS, Integer.toString(rows.size()));

		for (DataRow row : rows)
		{
			fields[0] = ROW;
			for (int i = 0; i < columns.size(); i++)
			{
				int index = row.getColumnIndex(columns.get(i));
				// A column the row lacks is written as \N, so it reads back the same as a null
				// value.
				fields[i + 1] = escape(index >= 0 ? row.get(index) : null);
			}
			line(text, fields);

			Set<String> childNames = row.listChildNames();
			line(text, CHILDREN, Integer.toString(childNames.size()));
			for (String childName : childNames)
			{
				line(text, GROUP, escape(childName));
				List<DataRow> children = row.getChildren(childName);
				// A child table passes no table columns, so its header comes only from its rows. A
				// null child list becomes a COLUMNS line with no names and ROWS 0.
				writeTable(text, Collections.<String>emptyList(),
						children != null ? children : Collections.<DataRow>emptyList());
			}
		}
	}

	private Message parse(String text) throws SerializationException
	{
		Lines lines = new Lines(text);
		Message message = new Message();

		// Only the tag and the field count are checked; the version value itself is not compared.
		String[] header = lines.next();
		if (header.length != 2 || !FORMAT.equals(header[0]))
		{
			throw new SerializationException("Not a " + FORMAT + " message");
		}

		// count rejects a wrong tag, any field count other than two, and a count that is not a
		// number or is negative.
		int count = lines.count(CONTEXT);
		for (int i = 0; i < count; i++)
		{
			// An entry line must have exactly two fields, so a tab left unescaped in a key or
			// value fails here.
			String[] entry = lines.next(2);
			message.putContext(unescape(entry[0]), unescape(entry[1]));
		}
		count = lines.count(OPTIONS);
		for (int i = 0; i < count; i++)
		{
			String[] entry = lines.next(2);
			message.putOption(unescape(entry[0]), unescape(entry[1]));
		}
		message.setError(unescape(lines.expect(ERROR, 2)[1]));

		DataTable table = message.getDataTable();
		String[] columns = readColumns(lines);
		for (String column : columns)
		{
			table.addColumn(column);
		}
		int rowCount = lines.count(ROWS);
		for (int i = 0; i < rowCount; i++)
		{
			DataRow row = table.newRow();
			readRow(lines, row, columns.length);
			table.addRow(row);
		}

		// Nothing may follow END: Lines dropped only the one final newline, so even an extra blank
		// line counts as trailing data.
		lines.expect(END, 1);
		if (lines.hasMore())
		{
			throw new SerializationException("Unexpected data after the end of the message");
		}
		return message;
	}

	private String[] readColumns(Lines lines) throws SerializationException
	{
		// A field count of -1 skips the length check, because the number of columns is only known
		// once this line has been read.
		String[] fields = lines.expect(COLUMNS, -1);
		String[] columns = new String[fields.length - 1];
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = unescape(fields[i + 1]);
			// \N or a repeated name is refused, because DataColumnList.add would give a repeated
			// name its existing index and the header would no longer match the values by position.
			if (columns[i] == null || !seen.add(columns[i]))
			{
				throw new SerializationException("Invalid or repeated column name: " + columns[i]);
			}
		}
		return columns;
	}

	private void readRow(Lines lines, DataRow row, int columnCount) throws SerializationException
	{
		// The ROW line must hold the tag plus exactly one value per header column, and the values
		// are stored by position in header order.
		String[] fields = lines.expect(ROW, columnCount + 1);
		String[] values = new String[columnCount];
		for (int i = 0; i < columnCount; i++)
		{
			values[i] = unescape(fields[i + 1]);
		}
		row.setValues(values);

		int groups = lines.count(CHILDREN);
		for (int g = 0; g < groups; g++)
		{
			String name = unescape(lines.expect(GROUP, 2)[1]);
			// Each GROUP is followed by a complete nested table, read recursively. A repeated
			// group name replaces the earlier list, since setChildren puts it into a map.
			row.setChildren(name, readChildRows(lines));
		}
	}

	private List<DataRow> readChildRows(Lines lines) throws SerializationException
	{
		String[] names = readColumns(lines);
		// All rows of one child table share this new column list.
		DataColumnList columns = new DataColumnList();
		for (String name : names)
		{
			columns.add(name);
		}
		int rowCount = lines.count(ROWS);
		List<DataRow> rows = new ArrayList<DataRow>();
		for (int i = 0; i < rowCount; i++)
		{
			DataRow row = new DataRow(columns);
			readRow(lines, row, names.length);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Fields are joined with tabs and the line ends with a newline. Values must already be
	 * escaped; the fixed tags and counts contain neither character.
	 */
	private static void line(StringBuilder text, String... fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
			{
				text.append('\t');
			}
			text.append(fields[i]);
		}
		text.append('\n');
	}

	private static String escape(String value)
	{
		if (value == null)
		{
			return NULL;
		}
		// escaped stays null until the first character that needs replacing; the prefix is then
		// copied in, so a value with nothing to escape is returned unchanged. For example, a, tab,
		// b becomes a, backslash, t, b.
		StringBuilder escaped = null;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			String replacement;
			switch (c)
			{
				case '\\':
					replacement = "\\\\";
					break;
				case '\t':
					replacement = "\\t";
					break;
				case '\n':
					replacement = "\\n";
					break;
				case '\r':
					replacement = "\\r";
					break;
				default:
					replacement = null;
			}
			if (replacement != null && escaped == null)
			{
				escaped = new StringBuilder(value.length() + 8).append(value, 0, i);
			}
			if (escaped != null)
			{
				if (replacement != null)
				{
					escaped.append(replacement);
				}
				else
				{
					escaped.append(c);
				}
			}
		}
		return escaped != null ? escaped.toString() : value;
	}

	private static String unescape(String field) throws SerializationException
	{
		// Only the exact field \N means null. A value written as the two characters \ and N is
		// escaped to \\N, which unescapes back to \ and N.
		if (NULL.equals(field))
		{
			return null;
		}
		if (field.indexOf('\\') < 0)
		{
			return field;
		}
		StringBuilder value = new StringBuilder(field.length());
		for (int i = 0; i < field.length(); i++)
		{
			char c = field.charAt(i);
			if (c != '\\')
			{
				value.append(c);
				continue;
			}
			// A lone trailing backslash, or any escape other than \\, \t, \n and \r, is rejected
			// rather than passed through.
			if (++i == field.length())
			{
				throw new SerializationException("Incomplete escape in field: " + field);
			}
			switch (field.charAt(i))
			{
				case '\\':
					value.append('\\');
					break;
				case 't':
					value.append('\t');
					break;
				case 'n':
					value.append('\n');
					break;
				case 'r':
					value.append('\r');
					break;
				default:
					throw new SerializationException("Invalid escape in field: " + field);
			}
		}
		return value.toString();
	}

	private static final class Lines
	{
		private final String[] lines;
		private int position;

		Lines(String text) throws SerializationException
		{
			// The writer ends every line with a newline, so text without a final one is treated as
			// cut short. That last newline is removed before splitting so that it does not produce
			// an empty last line.
			if (!text.endsWith("\n"))
			{
				throw new SerializationException("Truncated message");
			}
			// A limit of -1 keeps empty strings, so blank lines stay lines and then fail the tag
			// checks.
			this.lines = text.substring(0, text.length() - 1).split("\n", -1);
		}

		boolean hasMore()
		{
			return position < lines.length;
		}

		String[] next() throws SerializationException
		{
			if (!hasMore())
			{
				throw new SerializationException("Unexpected end of message");
			}
			// A limit of -1 keeps trailing empty fields, so "ERROR" followed by a tab splits into
			// ["ERROR", ""], which is two fields.
			return lines[position++].split("\t", -1);
		}

		String[] next(int fieldCount) throws SerializationException
		{
			String[] fields = next();
			if (fields.length != fieldCount)
			{
				// next has already advanced position, so here it is the 1-based number of the line
				// just read.
				throw new SerializationException("Line " + position + ": expected " + fieldCount + " fields, found "
						+ fields.length);
			}
			return fields;
		}

		String[] expect(String tag, int fieldCount) throws SerializationException
		{
			String[] fields = fieldCount < 0 ? next() : next(fieldCount);
			if (!tag.equals(fields[0]))
			{
				throw new SerializationException("Line " + position + ": expected " + tag + ", found " + fields[0]);
			}
			return fields;
		}

		int count(String tag) throws SerializationException
		{
			String[] fields = expect(tag, 2);
			try
			{
				// Numbers beyond the int range also fail parseInt. A negative count is rethrown as
				// NumberFormatException so that it gets the same invalid-count message.
				int count = Integer.parseInt(fields[1]);
				if (count < 0)
				{
					throw new NumberFormatException(fields[1]);
				}
				return count;
			}
			catch (NumberFormatException e)
			{
				throw new SerializationException("Line " + position + ": invalid count " + fields[1], e);
			}
		}
	}
}
