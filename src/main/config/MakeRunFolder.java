// Lays out the run folder at build time (run by the pom with the JDK's source launcher):
//   java MakeRunFolder.java <settings .properties> <image list> <run folder>
// The settings become config.hash, the serialized Hashtable that xApplet.readConfig reads; the empty
// dorlatro.properties is the marker that makes the working directory the program's folder; each
// listed image becomes a blank placeholder GIF of the listed size and colour, with a darker edge.
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;
import javax.imageio.ImageIO;

public class MakeRunFolder {
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (Reader in = new FileReader(args[0])) {
			settings.load(in);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(args[2], "config.hash")))) {
			out.writeObject(new Hashtable<Object, Object>(settings));
		}
		new FileOutputStream(new File(args[2], "dorlatro.properties")).close();
		for (String line : Files.readAllLines(Paths.get(args[1]))) {
			String[] field = line.trim().split("\\s+");
			if (field.length < 4 || field[0].startsWith("#")) {
				continue;
			}
			BufferedImage image = new BufferedImage(Integer.parseInt(field[1]), Integer.parseInt(field[2]), BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new java.awt.Color(Integer.parseInt(field[3], 16)));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(g.getColor().darker());
			g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
			ImageIO.write(image, "gif", new File(args[2], field[0]));
		}
	}
}
