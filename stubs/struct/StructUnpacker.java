// Stand-in for the javastruct library's StructUnpacker: fills a pre-built @StructClass object from
// bytes, with StructPacker's layout. Null nested structs and null array slots are made with their
// no-argument constructor; byte[] and CString fields keep their length and are read in place.
package struct;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StructUnpacker {

	private final DataInputStream in;
	private final ByteBuffer scratch;

	public StructUnpacker(byte[] data, ByteOrder order) {
		this(new ByteArrayInputStream(data), order);
	}

	public StructUnpacker(InputStream stream, ByteOrder order) {
		in = new DataInputStream(stream);
		scratch = ByteBuffer.allocate(8).order(order);
	}

	/** Fills obj (a struct, a CString or a byte[]); throws when the bytes run out. */
	public void readObject(Object obj) throws StructException {
		if (obj == null) {
			throw new StructException("null object");
		}
		read(obj, obj.getClass(), obj.getClass().getName());
	}

	public int readInt() throws StructException {
		return fill(4, "int").getInt();
	}

	private ByteBuffer fill(int n, String name) throws StructException {
		scratch.clear();
		try {
			in.readFully(scratch.array(), 0, n);
		} catch (IOException e) {
			throw new StructException("no bytes left for " + name, e);
		}
		scratch.limit(n);
		return scratch;
	}

	private void readFully(byte[] bytes, String name) throws StructException {
		try {
			in.readFully(bytes);
		} catch (IOException e) {
			throw new StructException("no bytes left for " + name, e);
		}
	}

	/** Reads a value of the given type; returns it (the same object for arrays, strings and structs). */
	private Object read(Object value, Class<?> type, String name) throws StructException {
		if (type == int.class) {
			return fill(4, name).getInt();
		} else if (type == short.class) {
			return fill(2, name).getShort();
		} else if (type == long.class) {
			return fill(8, name).getLong();
		} else if (type == byte.class) {
			return fill(1, name).get();
		}
		if (value == null) {
			if (type.isArray() || type == CString.class) {
				throw new StructException(name + " is null: its length is unknown");
			}
			value = create(type, name);
		}
		if (type == byte[].class) {
			readFully((byte[]) value, name);
		} else if (value instanceof CString) {
			readFully(((CString) value).buffer, name);
		} else if (type.isArray() && !type.getComponentType().isPrimitive()) {
			Object[] items = (Object[]) value;
			for (int i = 0; i < items.length; i++) {
				items[i] = read(items[i], type.getComponentType(), name + "[" + i + "]");
			}
		} else {
			for (Field f : StructPacker.fields(value.getClass())) {
				try {
					f.set(value, read(f.get(value), f.getType(), name + "." + f.getName()));
				} catch (IllegalAccessException e) {
					throw new StructException(name + "." + f.getName(), e);
				}
			}
		}
		return value;
	}

	private static Object create(Class<?> type, String name) throws StructException {
		try {
			Constructor<?> c = type.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new StructException(name + ": cannot make a " + type.getName(), e);
		}
	}
}
