/*
 * Holds one record's sort keys next to its encoded row bytes and orders such records for an
 * external sort. Keys come from one of two places. getKeys and getKey take them from a DataMap,
 * converting string values by column type. read takes them from a stream, decoding the binary
 * layout that write produces; writeEndOfRun emits a bare marker that read turns into an index
 * whose isEndOfRun is true. compareTo walks the keys column by column, placing nulls by each
 * column's null precedence and flipping the sign by each column's order. serialize and deserialize
 * move the row between the DataMap and the byte array through a DataMapSerializer.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;
import com.g1.dcg.stage.sort.TrimType;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang3.ArrayUtils;

public class SortIndex implements Comparable<SortIndex>,Serializable {

    /**
     * Set only by read when the stream holds the end-of-run marker; such an index has null data
     * and all-null keys.
     */
    private boolean           endOfRun;

    /**
     * Encoded row bytes; write emits them verbatim after their length, and deserialize turns them
     * back into a DataMap.
     */
    private byte[]            data;

    /**
     * Row the keys were taken from; set by the DataMap constructor or by deserialize, and null
     * after read until deserialize runs.
     */
    private DataMap           dataMap          = null;

    private static final Date DATE             = new Date(1899, 12, 30);

    private static final Time TIME             = new Time(0, 0, 0.0);

    private static final DateTime DATETIME         = new DateTime(DATE, TIME);


    /**
     * One key per sort column in column order; a null entry means the row had no value for that
     * column.
     */
    private Comparable[]      keys;

    // int[] contents is the direction that the sort should take place
    // (ASCENDING or DESCENDING)
    transient int[]           orders;

    /**
     * One entry per key; compareTo consults it only when exactly one of two keys is null. Like
     * orders it is transient, so read rebuilds it from the columns rather than the stream.
     */
    transient NullPrecedenceType[] nullPrecedences;

    public SortIndex() {
        super();
        this.dataMap = null;
    }

    /**
     * Gives every key DEFAULT null precedence; keys must be non-null because its length sizes the
     * precedence array.
     */
    public SortIndex(byte[] data, Comparable[] keys, int[] orders) {
        super();
        this.data = data;
        this.keys = keys;
        this.orders = orders;
        this.dataMap = null;
        this.nullPrecedences = new NullPrecedenceType[keys.length];
        for (int x = 0; x < nullPrecedences.length; x++) {
            nullPrecedences[x] = NullPrecedenceType.DEFAULT;
        }
    }

    /**
     * Takes the precedence array as given; compareTo indexes it by key position, so it needs at
     * least keys.length entries.
     */
    public SortIndex(byte[] data, Comparable[] keys, int[] orders,
                     NullPrecedenceType[] nullPrecedences) {
        super();
        this.data = data;
        this.keys = keys;
        this.orders = orders;
        this.dataMap = null;
        this.nullPrecedences = nullPrecedences;
    }

    /**
     * Extracts the keys from the row, then replaces the DEFAULT precedences set by the delegated
     * constructor with each column's own, and keeps the row so serialize can encode it.
     */
    public SortIndex(byte[] data, DataMap dataMap, SortColumn[] columns, int[] orders)
            throws SortException {
        this(data, getKeys(dataMap, columns), orders);
        this.dataMap = dataMap;
        this.nullPrecedences = new NullPrecedenceType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            this.nullPrecedences[i] = columns[i].getNullPrecedence();
        }
    }

    /**
     * Reverses write. A leading true means an end-of-run marker, so nothing more is read and the
     * index gets null data and all-null keys. Otherwise it reads the length-prefixed row bytes,
     * then for each column a null flag and, if clear, the typed value. columns must have the same
     * order and types as when written, or the fields misalign.
     */
    public static SortIndex read(SortColumn[] columns, int[] orders, DataInput stream)
            throws IOException {
        boolean eor = stream.readBoolean();

        Comparable[] keys = new Comparable[columns.length];

        byte[] data = null;

        if (!eor) {
            int dataLength = stream.readInt();
            data = new byte[dataLength];
            stream.readFully(data);

            for (int column = 0; column < columns.length; column++) {
                int type = columns[column].getType();
                Object value;
                // A true flag means write stored nothing else for this column, so the key stays
                // null.
                if (stream.readBoolean()) {
                    continue; // a null key
                }

                // type codes: 0 string, 1 int, 2 long, 3 float, 4 double,
                // 5 boolean, 6 date, 7 datetime, 8 time, 9 big decimal
                switch (type) {
                    // Strings and times carry an extra null flag and booleans an int tag where 1
                    // means a value follows, matching the layout write uses.
                    case 0:
                        value = null;
                        if (!stream.readBoolean()) {
                            value = stream.readUTF();
                        }
                        break;
                    case 1:
                        value = Integer.valueOf(stream.readInt());
                        break;
                    case 2:
                        value = Long.valueOf(stream.readLong());
                        break;
                    case 3:
                        value = Float.valueOf(stream.readFloat());
                        break;
                    case 4:
                        value = Double.valueOf(stream.readDouble());
                        break;
                    case 6:
                        value = new Date(stream.readLong());
                        break;
                    case 7:
                        value =  new DateTime(stream.readLong());
                        break;
                    case 8:
                        value = null;
                        if (!stream.readBoolean()) {
                            value = new Time(stream.readLong());
                        }
                        break;
                    case 5:
                        value = null;
                        if (stream.readInt() == 1) {
                            value = Boolean.valueOf(stream.readBoolean());
                        }
                        break;
                    // Decimals travel as their toString text, so 12.50 comes back as 12.50 with
                    // its scale of 2.
                    case 9:
                        value = new BigDecimal(stream.readUTF());
                        break;
                    // An unknown type code stops reading, since the position of the remaining
                    // fields in the stream cannot be known.
                    default:
                        throw new UnsupportedOperationException("Can't read an object");
                }

                keys[column] = (Comparable) value;
            }
        }
        // Null precedences come from the columns, and the caller's orders array is stored by
        // reference.
        NullPrecedenceType[] nullPrecedences = new NullPrecedenceType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            nullPrecedences[i] = columns[i].getNullPrecedence();
        }
        SortIndex si = new SortIndex(data, keys, orders, nullPrecedences);
        si.endOfRun = eor;

        return si;
    }

    /**
     * Writes a normal record: a false marker, the row length and bytes, then per column a null
     * flag and, for non-null keys, the type-specific value. sortIndex.data must be non-null; for
     * an index holding a DataMap, serialize fills it.
     */
    public static void write(SortIndex sortIndex, SortColumn[] columns, DataOutput stream)
            throws IOException {
        write(sortIndex, columns, stream, false);
    }

    /**
     * In the marker form (end true) sortIndex and columns are never touched, which lets
     * writeEndOfRun pass nulls for both.
     */
    private static void write(SortIndex sortIndex, SortColumn[] columns, DataOutput stream,
                              boolean end) throws IOException {
        stream.writeBoolean(end);

        if (!end) {
            stream.writeInt(sortIndex.data.length);
            stream.write(sortIndex.data);

            for (int column = 0; column < columns.length; column++) {
                int type = columns[column].getType();
                Comparable key = sortIndex.keys[column];
                // The null flag precedes every key so read knows whether a typed value follows.
                stream.writeBoolean(key == null);
                if (key == null) {
                    continue; // written as null, not as a sentinel value
                }

                // The key's runtime class must match the column type, for example an Integer for
                // type 1, or the cast throws ClassCastException.
                switch (type) {
                    case 0:
                        String s = (String) key;
                        if (s == null) {
                            stream.writeBoolean(true);
                        } else {
                            stream.writeBoolean(false);
                            stream.writeUTF(s);
                        }
                        break;
                    case 1:
                        int i = key == null ? Integer.MIN_VALUE : ((Integer) key).intValue();
                        stream.writeInt(i);
                        break;
                    case 2:
                        long l = key == null ? Long.MIN_VALUE : ((Long) key).longValue();
                        stream.writeLong(l);
                        break;
                    case 3:
                        float f = key == null ? Float.MIN_VALUE : ((Float) key).floatValue();
                        stream.writeFloat(f);
                        break;
                    case 4:
                        double d = key == null ? Double.MIN_VALUE : ((Double) key).doubleValue();
                        stream.writeDouble(d);
                        break;
                    case 6:
                        Date date = key == null ? DATE : (Date) key;
                        // Dates and date-times go out as milliseconds and come back through the
                        // millisecond constructors in read.
                        stream.writeLong(date.getTimeInMilliSeconds());
                        break;
                    case 7:
                        DateTime datetime = key == null ? DATETIME : (DateTime) key;
                        stream.writeLong(datetime.getTimeInMilliSeconds());
                        break;
                    case 8:
                        if (key == null) {
                            stream.writeBoolean(true);
                        } else {
                            stream.writeBoolean(false);
                            stream.writeLong(((Time) key).getMillisOfDay());
                        }
                        break;
                    case 5:
                        if (key == null) {
                            stream.writeInt(-1);
                        } else {
                            stream.writeInt(1);
                            stream.writeBoolean(((Boolean) key).booleanValue());
                        }
                        break;
                    case 9:
                        BigDecimal b = key == null ? new BigDecimal(String.valueOf(-Double
                                .MAX_VALUE)) : (BigDecimal) key;
                        stream.writeUTF(b.toString());
                        break;
                    default:
                        throw new UnsupportedOperationException("Can't write an object");
                }
            }
        }
    }

    /**
     * Marks the end of a run with a single true boolean; read returns an index whose isEndOfRun is
     * true for it.
     */
    public static void writeEndOfRun(DataOutput stream) throws IOException {
        write(null, null, stream, true);
    }

    /**
     * Looks each column up by name in the row; an absent or null value leaves that key null, and
     * any other value goes through getKey.
     */
    public static Comparable[] getKeys(DataMap dataMap, SortColumn[] sortColumns)
            throws SortException {
        Comparable[] keys = new Comparable[sortColumns.length];

        for (int column = 0; column < sortColumns.length; column++) {
            String name = sortColumns[column].getName();
            Object value = dataMap.get(name);

            if (value != null) {
                keys[column] = getKey(value, sortColumns[column]);
            }
        }

        return keys;
    }

    /**
     * Strings are parsed into the column's type, trimmed first when the column asks for TRIM; type
     * 0 and unknown codes keep the string. For example, " 42" in a type 1 column becomes Integer
     * 42 with TRIM, but without it Integer.valueOf rejects the space and a SortException results.
     * Boolean parsing never fails: any text but "true" in any case gives false. Non-string
     * Comparables pass through unconverted, whatever the column type.
     */
    private static Comparable getKey(Object value, SortColumn sortColumn) throws SortException {
        Comparable converted;
        if (value instanceof String) {
            String strValue = (String) value;
            int type = sortColumn.getType();

            if (sortColumn.getTrim() == TrimType.TRIM && value != null) {
                strValue = strValue.trim();
            }

            try {
                switch (type) {
                case 1:
                    converted = Integer.valueOf(strValue);
                    break;
                case 2:
                    converted = Long.valueOf(strValue);
                    break;
                case 3:
                    converted = Float.valueOf(strValue);
                    break;
                case 4:
                    converted = Double.valueOf(strValue);
                    break;
                case 6:
                    converted = Date.valueOf(strValue);
                    break;
                case 7:
                    converted = DateTime.valueOf(strValue);
                    break;
                case 8:
                    converted = Time.valueOf(strValue);
                    break;
                case 5:
                    converted = Boolean.valueOf(strValue);
                    break;
                case 9:
                    converted = new BigDecimal(strValue);
                    break;
                default:
                    converted = strValue;
                    break;
                }
            } catch (NumberFormatException e) {
                throw new SortException("Unable to perform numeric sort on non-numeric value: "
                                        + value, e);
            }
        } else if (value instanceof Comparable) {
                converted = (Comparable) value;
        } else {
            throw new IllegalArgumentException("Cannot sort on class that doesn't implement Comparable ["
                    + value.getClass() + "]");
        }
        return converted;
    }

    /**
     * Reduces a comparison result to -1, 0 or 1 so getOrderedResult can match it against an order
     * value.
     */
    public static short signum(int i) {
        if (i < 0){
            return -1;
        }
        if (i > 0){
            return 1;
        }
        return 0;
    }

    /**
     * Alters the result such that any non-zero result will be 1 if it is
     * consistent with the intended sort order and -1 otherwise. A result
     * of 0 stays 0.
     *
     * @param result
     *        the value to modify
     * @param order
     *        the intended direction in which order should progress
     * @return the modified value
     */
    int getOrderedResult(int result, int order) {
        if (result == 0) {
            return 0;
        } else {
            int signum = signum(result);

            // signum is -1 or 1 because we've confirmed that
            // result != 0 and signum(...) returns only 0, -1, or 1
            assert signum == -1 || signum == 1;

            // An order of 1 keeps the natural sign and -1 reverses it: result -7 with order -1
            // gives signum -1, equal to order, so 1 and the smaller key sorts after.
            return signum == order ? 1 : -1;
        }
    }

    /**
     * Returns the ordered result for the first column whose keys differ, so earlier columns
     * dominate and all-equal keys give 0. A null argument or a different key count raises
     * ClassCastException.
     */
    @Override
    public int compareTo(SortIndex o) {

        if (!(o instanceof SortIndex)){
            throw new ClassCastException("SortIndex.compareTo(o) is implemented only for o " +
                    "instanceof SortIndex");
        }

        SortIndex other = (SortIndex) o;

        if (keys.length != other.keys.length){
            throw new ClassCastException("SortIndex.compareTo(o) is implemented only for this.keys.length " +
                    "equals o.keys.length");
        }

        for (int i = 0; i < keys.length; i++) {
            int result;

            Comparable thisKey;
            Comparable otherKey;

            thisKey = keys[i];
            otherKey = other.keys[i];
            if ((thisKey != null) && (otherKey != null)) {
                result = keys[i].compareTo(other.keys[i]);
            } else if ((thisKey == null) && (otherKey == null)) {
                result = 0;
            } else {
                // With exactly one key null, LARGEST makes the null side greater and SMALLEST
                // makes it smaller, before the column's order applies. For example, with LARGEST
                // and order -1, a null this key gives 1, which becomes -1, so nulls come first.
                if ((nullPrecedences[i].equals(NullPrecedenceType.LARGEST) && (thisKey == null)) ||
                        (nullPrecedences[i].equals(NullPrecedenceType.SMALLEST) && (thisKey != null))) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            if (result != 0) {
                assert orders != null;
                // orders.length will be columns.length (when it's not null)
                // keys.length will be columns.length
                // i will be between 0 and keys.length
                assert orders.length > i;
                return getOrderedResult(result, orders[i]);
            }
        }

        return 0;
    }

    public byte[] getData() {
        return data;
    }

    public Comparable[] getKeys() {
        return keys;
    }

    public DataMap getReference() {
        return this.dataMap;
    }

    public int[] getOrders() {
        return orders;
    }

    /**
     * Needed after Java deserialization, since orders is transient and compareTo asserts it is
     * set.
     */
    public void setOrders(int[] orders) {
        this.orders = orders;
    }

    public boolean isEndOfRun() {
        return endOfRun;
    }

    @Override
    public String toString() {
        if (isEndOfRun()) {
            return "endOfRun";
        }
        return "Keys=" + ArrayUtils.toString(keys);
    }

    /**
     * Re-encodes the held row into data, so changes to the DataMap reach the bytes write emits;
     * with no row it returns data unchanged, possibly null.
     */
    public byte[] serialize(DataMapSerializer serializer) throws IOException {
        if (this.dataMap != null){
            data = serializer.serialize(this.dataMap);
        }
        return data;
    }

    /**
     * Decodes data into a new row and keeps it, so getReference returns it afterwards; with null
     * data it returns whatever row is already held.
     */
    public DataMap deserialize(DataMapSerializer serializer) throws IOException {
        if (this.data != null){
            this.dataMap = serializer.deserialize(this.data);
        }
        return this.dataMap;
    }

    public NullPrecedenceType[] getNullPrecedences() {
        return nullPrecedences;
    }

    public void setNullPrecedences(NullPrecedenceType[] nullPrecedences) {
        this.nullPrecedences = nullPrecedences;
    }

}
