package com.jaldabex.pqdag.structs;

import java.io.Serializable;
import java.nio.ByteBuffer;

import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.Spatial.Entities.Geometry;

/**
 * One RDF node value as the store holds it: a long, int, short, float, double, or a
 * dictionary string id ('s') with its decoded text, plus the segments of its in-star and out-star.
 * Ordering, equality and hash are by value only.
 */
public class GradeasID implements Comparable<GradeasID>, Serializable {
	private static final long serialVersionUID = 1L;
	// 'l' long, 'i' int, 'S' short, 'f' float, 'd' double, 's' dictionary string id
	private char type;
	private long longValue;
	private double doubleValue;
	int in_sg;
	int out_sg;
	public String value_of_ID;
	// a geometry's box and shape, set by the spatial dictionary (DictionaryWrapper.getValuesWKB); not sent
	private transient Bbox bbox;
	private transient Geometry geoData;

	public GradeasID(long value, int in_sg, int out_sg) {
		this('l', in_sg, out_sg);
		this.longValue = value;
	}

	public GradeasID(int value, int in_sg, int out_sg) {
		this('i', in_sg, out_sg);
		this.longValue = value;
	}

	public GradeasID(short value, int in_sg, int out_sg) {
		this('S', in_sg, out_sg);
		this.longValue = value;
	}

	public GradeasID(float value, int in_sg, int out_sg) {
		this('f', in_sg, out_sg);
		this.doubleValue = value;
	}

	public GradeasID(double value, int in_sg, int out_sg) {
		this('d', in_sg, out_sg);
		this.doubleValue = value;
	}

	/** parses value as the given type; an unknown type is read as a long, else as a double */
	public GradeasID(String value, int in_sg, int out_sg, char type) {
		this(type, in_sg, out_sg);
		value = value.trim();
		// For integer kinds and 's', numeric text is the dictionary id; other text makes the value
		// type 's' with the text in value_of_ID and longValue 0, e.g. "42" as 'i' gives 42 but
		// "abc" as 'l' gives an 's' value.
		switch (type) {
		case 'f':
		case 'd':
			doubleValue = Double.parseDouble(value);
			break;
		case 'l':
		case 'i':
		case 'S':
		case 's':
			try {
				longValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
				this.type = 's';
				value_of_ID = value;
			}
			break;
		// Any other type char: "3" becomes 'l', "3.5" becomes 'd', and anything else throws
		// NumberFormatException.
		default:
			try {
				longValue = Long.parseLong(value);
				this.type = 'l';
			} catch (NumberFormatException e) {
				doubleValue = Double.parseDouble(value);
				this.type = 'd';
			}
		}
	}

	public GradeasID(String value, char type) {
		this(value, 0, 0, type);
	}

	private GradeasID(char type, int in_sg, int out_sg) {
		this.type = type;
		this.in_sg = in_sg;
		this.out_sg = out_sg;
	}

	private boolean isFloating() {
		return type == 'f' || type == 'd';
	}

	@Override
	public int compareTo(GradeasID o) {
		// If either side is floating both compare as doubles, so 3 equals 3.0; longs beyond 2^53
		// lose precision there.
		if (isFloating() || o.isFloating())
			return Double.compare(get_Double_Value(), o.get_Double_Value());
		return Long.compare(longValue, o.longValue);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GradeasID && compareTo((GradeasID) o) == 0;
	}

	@Override
	public int hashCode() {
		double d = get_Double_Value();
		// Keeps hashCode consistent with equals: a whole-number double hashes as the equal long,
		// so 3.0 and 3 share a hash, while 3.5 uses the double hash.
		if (isFloating() && d != Math.rint(d))
			return Double.hashCode(d);
		return Long.hashCode(isFloating() ? (long) d : longValue);
	}

	/** the raw value as text: the dictionary id for a string */
	public String getValue() {
		switch (type) {
		case 'f':
			return Float.toString((float) doubleValue);
		case 'd':
			return Double.toString(doubleValue);
		default:
			return Long.toString(longValue);
		}
	}

	/** the value: the decoded text of a string when there is one */
	@Override
	public String toString() {
		return value_of_ID != null ? value_of_ID : getValue();
	}

	public long get_Long_Value() {
		return isFloating() ? (long) doubleValue : longValue;
	}

	public int get_Int_Value() {
		return (int) get_Long_Value();
	}

	public short get_Short_Value() {
		return (short) get_Long_Value();
	}

	public float get_Float_Value() {
		return (float) get_Double_Value();
	}

	public double get_Double_Value() {
		return isFloating() ? doubleValue : longValue;
	}

	public char get_Type_Value() {
		return type;
	}

	public int get_in_sg() {
		return in_sg;
	}

	public int get_out_sg() {
		return out_sg;
	}

	/**
	 * Package-private, reached through DataStar.inverseSgs.
	 */
	void inverseSgs() {
		int sg = in_sg;
		in_sg = out_sg;
		out_sg = sg;
	}

	public String get_String_ID_Value() {
		return value_of_ID;
	}

	public void set_String_ID_Value(String value) {
		this.value_of_ID = value;
	}

	public Bbox getBbox() {
		return bbox;
	}

	public void setBbox(Bbox bbox) {
		this.bbox = bbox;
	}

	public Geometry getGeoData() {
		return geoData;
	}

	public void setGeoData(Geometry geoData) {
		this.geoData = geoData;
	}

	/** turns the id into a dictionary string id, so that its record carries the text */
	public GradeasID toStringGID() {
		// Changes this object in place; serialize then writes the id and text instead of the
		// numeric kind.
		type = 's';
		return this;
	}

	/** bytes that serialize writes, its size int included */
	public int getGradeasSize() {
		// A 14-byte header (size 4, in_sg 4, out_sg 4, type char 2) plus the value: long/double 8
		// gives 22, int/float 4 gives 18, short 2 gives 16, and 's' adds id 8, length 4 and the
		// text bytes, 26 plus text.
		switch (type) {
		case 'l':
		case 'd':
			return 22;
		case 'i':
		case 'f':
			return 18;
		case 'S':
			return 16;
		default:
			return 26 + (value_of_ID == null ? 0 : value_of_ID.getBytes().length);
		}
	}

	/** size, in_sg, out_sg, type, then the value ('s': id, text length, text) */
	public void serialize(ByteBuffer buffer) {
		buffer.putInt(getGradeasSize());
		buffer.putInt(in_sg);
		buffer.putInt(out_sg);
		buffer.putChar(type);
		switch (type) {
		case 'l':
			buffer.putLong(longValue);
			break;
		case 'd':
			buffer.putDouble(doubleValue);
			break;
		case 'i':
			buffer.putInt((int) longValue);
			break;
		case 'f':
			buffer.putFloat((float) doubleValue);
			break;
		case 'S':
			buffer.putShort((short) longValue);
			break;
		default:
			// The same default-charset getBytes as getGradeasSize, so the written length matches
			// the size field.
			byte[] text = value_of_ID == null ? new byte[0] : value_of_ID.getBytes();
			buffer.putLong(longValue);
			buffer.putInt(text.length);
			buffer.put(text);
		}
	}

	public byte[] serialize() {
		ByteBuffer buffer = ByteBuffer.allocate(getGradeasSize());
		serialize(buffer);
		return buffer.array();
	}

	private int compareWith(String literal) {
		// The literal is parsed with this value's type, and as a long for a string id, so a
		// dictionary id compares numerically.
		return compareTo(new GradeasID(literal, type == 's' ? 'l' : type));
	}

	public boolean satisfyinglessthan(String value) {
		return compareWith(value) < 0;
	}

	public boolean satisfyinglessorequalthan(String value) {
		return compareWith(value) <= 0;
	}

	public boolean satisfyinggreatthan(String value) {
		return compareWith(value) > 0;
	}

	public boolean satisfyinggreatorequalthan(String value) {
		return compareWith(value) >= 0;
	}

	public boolean satisfyinglessthanandgreatthan(String high, String low) {
		// Both bounds are strict; high comes first, low second.
		return satisfyinglessthan(high) && satisfyinggreatthan(low);
	}

	public boolean satisfyinglessorequalthanandgreatthan(String high, String low) {
		return satisfyinglessorequalthan(high) && satisfyinggreatthan(low);
	}

	public boolean satisfyinglessthanandgreatorequalthan(String high, String low) {
		return satisfyinglessthan(high) && satisfyinggreatorequalthan(low);
	}

	public boolean satisfyinglessorequalthanandgreatorequalthan(String high, String low) {
		return satisfyinglessorequalthan(high) && satisfyinggreatorequalthan(low);
	}

	/** this value plus other, as a new value: the aggregates of one variable hold the same ids */
	public GradeasID sumWith(GradeasID other) {
		// The sum keeps this value's segments; integer kinds keep this type but add as longs, and
		// serialize later casts back to int or short.
		GradeasID sum = new GradeasID(type, in_sg, out_sg);
		if (isFloating() || other.isFloating()) {
			sum.doubleValue = get_Double_Value() + other.get_Double_Value();
			// long plus float or double becomes 'd'; a float on this side stays 'f'.
			if (!isFloating())
				sum.type = 'd';
		} else
			sum.longValue = longValue + other.longValue;
		return sum;
	}

	public GradeasID max(GradeasID other) {
		// On a tie, this value is returned.
		return compareTo(other) >= 0 ? this : other;
	}

	public GradeasID min(GradeasID other) {
		return compareTo(other) <= 0 ? this : other;
	}

	public Object devide(Integer n) {
		// Returns a Double; n zero gives Infinity or NaN rather than an exception.
		return get_Double_Value() / n;
	}
}
