import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build step (android-prepare.sh): points the few androidx class names in the class files under a
 * folder at their support-library counterparts, by rewriting the names in each constant pool.
 * The permission library 2.0.2 is built against androidx, but this app runs the support library:
 * its androidx AppCompatDialog would need androidx resources and layouts, which cannot sit beside
 * the support library's. The support classes named here have the members the library calls.
 * Usage: java ToSupportLibrary.java FOLDER
 */
public class ToSupportLibrary {
	private static final String[][] NAMES = {
		{"androidx/appcompat/app/AppCompatDialog", "android/support/v7/app/AppCompatDialog"},
		{"androidx/fragment/app/FragmentActivity", "android/support/v4/app/FragmentActivity"},
		{"androidx/fragment/app/Fragment", "android/support/v4/app/Fragment"},
	};

	public static void main(String[] args) throws IOException {
		List<Path> classes;
		try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
			classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
		}
		for (Path p : classes) {
			byte[] in = Files.readAllBytes(p);
			byte[] out = rewrite(in);
			if (out != null) {
				Files.write(p, out);
			}
		}
	}

	/** The class file with its names rewritten, or null when it names none of them. */
	static byte[] rewrite(byte[] classFile) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(classFile));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(classFile.length + 64);
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(in.readInt()); // magic
		out.writeInt(in.readInt()); // minor, major version
		int count = in.readUnsignedShort();
		out.writeShort(count);
		boolean changed = false;
		for (int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();
			out.writeByte(tag);
			if (tag == 1) { // Utf8: the only entries holding names
				String s = in.readUTF();
				String t = s;
				for (String[] n : NAMES) {
					t = t.replace(n[0], n[1]);
				}
				changed |= !t.equals(s);
				out.writeUTF(t);
				continue;
			}
			int size;
			switch (tag) {
			case 7: case 8: case 16: case 19: case 20: size = 2; break;
			case 15: size = 3; break;
			case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: size = 4; break;
			case 5: case 6: size = 8; i++; break; // long and double take two slots
			default: throw new IOException("constant pool tag " + tag);
			}
			byte[] entry = new byte[size];
			in.readFully(entry);
			out.write(entry);
		}
		if (!changed) {
			return null;
		}
		in.transferTo(out); // the rest refers to the pool by index only
		out.flush();
		return bytes.toByteArray();
	}
}
