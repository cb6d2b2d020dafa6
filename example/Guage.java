// The example of dorlatro.awt.AnalogGuage, the one control of the awt library that the program does
// not use (README: "Applets for a web page"): a dial titled with the first argument, scaled to the
// second (-1: a scale that grows with the largest value), whose pointer each number read from stdin
// moves.
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import dorlatro.awt.AnalogGuage;

public class Guage
{
	public static void main(String[] args) throws Exception
	{
		AnalogGuage guage = new AnalogGuage(args[0], new Color[] {Color.blue}, new int[] {50, 30, 20}, 0, Integer.parseInt(args[1]));
		Frame frame = new Frame(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		frame.add(guage);
		frame.setSize(300, 300);
		frame.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e) {System.exit(0);}});
		frame.setVisible(true);
		for (String line; (line = in.readLine()) != null; )
			guage.updateValues(new int[] {Integer.parseInt(line.trim())}, false);
	}
}
