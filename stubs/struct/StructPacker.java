// Stand-in for the javastruct library's StructPacker: writes @StructClass objects as bytes.
// Fields go by @StructField order, in the byte order given; int 4, short 2, long 8, byte 1,
// byte[] and CString their length; nested structs and struct arrays inline; no padding.
package struct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StructPacker {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteBuffer scratch;

	public StructPacker(ByteOrder order) {
		scratch = ByteBuffer.allocate(8).order(order);
	}

	/** A struct, a CString or a byte[]; throws when a struct field is null. */
	public void writeObject(Object obj) throws StructException {
		if (obj == null) {
			throw new StructException("null object");
		}
		write(obj, obj.getClass(), obj.getClass().getName());
	}

	public void writeInt(int value) throws IOException {
		scratch.clear();
		out.write(scratch.putInt(value).array(), 0, 4);
	}

	/** The first length elements, one after the other. */
	public void writeObjectArray(Object[] objs, int length) throws StructException {
		if (length > objs.length) {
			throw new StructException("array holds " + objs.length + " elements, not " + length);
		}
		for (int i = 0; i < length; i++) {
			writeObject(objs[i]);
		}
	}

	/** Everything written so far. */
	public byte[] toArray() {
		return out.toByteArray();
	}

	private void write(Object value, Class<?> type, String name) throws StructException {
		if (value == null) {
			throw new StructException(name + " is null");
		}
		scratch.clear();
		if (type == int.class) {
			out.write(scratch.putInt((Integer) value).array(), 0, 4);
		} else if (type == short.class) {
			out.write(scratch.putShort((Short) value).array(), 0, 2);
		} else if (type == long.class) {
			out.write(scratch.putLong((Long) value).array(), 0, 8);
		} else if (type == byte.class) {
			out.write((Byte) value);
		} else if (type == byte[].class) {
			byte[] bytes = (byte[]) value;
			out.write(bytes, 0, bytes.length);
		} else if (value instanceof CString) {
			byte[] bytes = ((CString) value).buffer;
			out.write(bytes, 0, bytes.length);
		} else if (type.isArray() && !type.getComponentType().isPrimitive()) {
			Object[] items = (Object[]) value;
			for (int i = 0; i < items.length; i++) {
				write(items[i], type.getComponentType(), name + "[" + i + "]");
			}
		} else {
			for (Field f : fields(value.getClass())) {
				try {
					write(f.get(value), f.getType(), name + "." + f.getName());
				} catch (IllegalAccessException e) {
					throw new StructException(name + "." + f.getName(), e);
				}
			}
		}
	}

	/** The @StructField fields of a @StructClass, in order. */
	static List<Field> fields(Class<?> c) throws StructException {
		if (!c.isAnnotationPresent(StructClass.class)) {
			throw new StructException(c.getName() + " is not a @StructClass");
		}
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(StructField.class)) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		list.sort(Comparator.comparingInt(f -> f.getAnnotation(StructField.class).order()));
		return list;
	}
}
