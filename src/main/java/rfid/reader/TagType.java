/*
 * Six tag types with no data; TagRecord's shortest constructor passes TYPE_3.
 */
package rfid.reader;

public enum TagType {
	TYPE_0,
	TYPE_1,
	TYPE_2,
	TYPE_3,
	TYPE_4,
	TYPE_5
}
