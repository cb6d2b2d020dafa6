/*
 * Runs a poll in its own frame, for either a host who builds, previews, sends and tallies a poll
 * or a participant who answers one. init starts a thread whose run gets the connection, builds the
 * frame's four card panels and registers the applet. Later runs either reset to the start card or
 * load the poll file named through doCommand. Host actions go from actionPerformed through
 * buildPoll, buildPreviewTab and buildResultTab, and responses come back through messageReceived
 * into m_result and m_chart. m_type, m_answer and m_args carry the current poll between these
 * steps, so each must be set before the next card is built.
 */
package dorlatro;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import dorlatro.awt.BorderPanel;
import dorlatro.awt.Chart;
import dorlatro.awt.FontUtilities;
import dorlatro.connection.Connection;
import dorlatro.connection.Message;
import dorlatro.connection.MessageListener;
import dorlatro.utilities.AppletParameters;
import dorlatro.utilities.ClassConnection;
import dorlatro.utilities.ClassRegistry;
import dorlatro.utilities.Parse;
import dorlatro.utilities.StopThread;
import dorlatro.utilities.Utilities;

/**
 * <code>PollingApplet</code> is the applet class that provides polling ability.
 */

@SuppressWarnings("deprecation")
public class PollingApplet extends xApplet implements Runnable,
	ClassConnection, MessageListener, WindowListener, ActionListener, ItemListener {

	/**
	 * Key under which run registers this applet with ClassRegistry and destroy removes it; also
	 * the prefix of verbose log lines.
	 */
	public static final String NAME="PollingApplet";
	/**
	 * Action code for doCommand that loads a poll from a file on a new thread; it does nothing
	 * unless this applet is the host, the frame is hidden and no such thread is running.
	 */
	public static final int START=100;

	/**
	 * Thread running run(); run clears it on exit so that a later START command can spawn another.
	 */
	private Thread m_thread=null;
	private StopThread m_stopThread=null;
	private Toolkit m_tools=null;
	private Connection m_connection=null;
	private Frame m_frame=null;
	private String m_temp; // Temporary directory.
	private String m_node; // Node name.
	/**
	 * m_tab holds the name of the card last shown by setDisplay, and messageReceived checks it
	 * before tallying; m_identifier caches the participant name sent with responses.
	 */
	private String m_tab, m_identifier;
	private Rectangle m_rectangle;
	private Color m_background, m_foreground, m_preview;
	private CardLayout m_layout;
	private Panel m_tabs;
	private Label m_label;
	private List m_list;
	private TextArea m_text, m_result, m_essay;
	private CheckboxGroup m_group;
	private Checkbox[] m_checks;
	private Checkbox m_details;
	private Chart m_chart;
	/**
	 * Card panels indexed by the *_PANEL constants below; the start and build panels are filled
	 * once in setDisplay, while the preview and result panels are rebuilt on each use.
	 */
	private Panel[] m_panel=new Panel[TOTAL_PANELS];
	private static final int START_PANEL=0;
	private static final int BUILD_PANEL=1;
	private static final int PREVIEW_PANEL=2;
	private static final int RESULT_PANEL=3;
	private static final int TOTAL_PANELS=4;
	/**
	 * Every button is created once in setDisplay and reused, so a panel rebuild only re-adds these
	 * same instances with this applet as their listener.
	 */
	private Button[] m_button=new Button[TOTAL_BUTTONS];
	private static final int CANCEL1_BUTTON=0;
	private static final int CANCEL2_BUTTON=1;
	private static final int CANCEL3_BUTTON=2;
	private static final int CANCEL4_BUTTON=3;
	private static final int NEXT1_BUTTON=4;
	private static final int NEXT2_BUTTON=5;
	private static final int NEXT3_BUTTON=6;
	private static final int BACK1_BUTTON=7;
	private static final int BACK2_BUTTON=8;
	private static final int BACK3_BUTTON=9;
	private static final int YES_BUTTON=10;
	private static final int NO_BUTTON=11;
	private static final int SUBMIT_BUTTON=12;
	private static final int CANCEL_BUTTON=13;
	private static final int SAVE_BUTTON=14;
	private static final int NEW_BUTTON=15;
	private static final int SAVE2_BUTTON=16;
	private static final int TOTAL_BUTTONS=17;
	private static final String START_TAB="HostStart";
	private static final String BUILD_TAB="HostBuild";
	private static final String PREVIEW_TAB="HostPreview";
	private static final String RESULT_TAB="HostResult";
	/**
	 * Index of the browse entry in m_list; entries before it are the five new-poll types, whose
	 * list index doubles as m_type, and entries from POLL_SAVED on are saved .poll files.
	 */
	private static final int POLL_BROWSE=5;
	private static final int POLL_SAVED=POLL_BROWSE+1;
	private static final String POLL_0="0";
	private static final String POLL_1="1";
	/**
	 * m_type is 0 true/false, 1 yes/no, 2 single choice, 3 multiple choice or 4 essay. m_answer is
	 * 0xFFFF for no marked answer, 1 or 2 for yes/true or no/false, the choice index for type 2,
	 * or a bit mask of choices for type 3.
	 */
	private int m_type, m_answer;
	/**
	 * m_args is the current poll as built by buildPoll: element 1 the type, element 2 the answer,
	 * element 3 the text lines. m_startPoll holds a {file, Boolean local} pair queued by the START
	 * command until run consumes it.
	 */
	private Object[] m_args, m_startPoll;
	private Vector m_users;
	/**
	 * m_shown records that the frame has been placed once, so displayFrame only packs and
	 * positions it on its first showing.
	 */
	private boolean m_host, m_shown, m_destroyed, m_loaded, m_verbose;

	/**
	 * Hands the work to a StopThread only once; start() calls abort to cancel it and clear the
	 * reference, so the next stop creates a fresh one.
	 */
	public void stop() {
		if (m_stopThread==null) {
			m_stopThread=new StopThread(this);
			m_stopThread.start();
		}
	}

	/**
	 * Returns null for empty text, or for a choice poll (type 2 or 3) that has no line after its
	 * first blank line. Example: "Color?", "", "Red", "Blue" stops the scan at index 1, and
	 * ++index gives 2, which is less than 4, so the poll is kept. With only "Color?" and "", index
	 * becomes 2, which is not less than 2, so null comes back. Element 0 stays null.
	 */
	private Object[] buildPoll(int type, int answer, String string) {
		Object[] poll=null;
		String[] lines;
		int index;

		if (string.length()!=0) {
			// Splits the text into lines using the start panel's font; lines for a choice poll are
			// trimmed so that a line of spaces counts as the blank separator.
			lines=new FontUtilities(m_panel[START_PANEL].getFont()).
				parseString(string, null, 0x10000, true, true, true, false, false);
			if (type==2 || type==3) {
				for (index=0;index<lines.length;index++)
					lines[index]=Parse.trim(lines[index], false);
				for (index=0;index<lines.length &&
					lines[index].length()!=0;index++);
				if (++index>=lines.length)
					return poll;
			}
			poll=new Object[4];
			poll[1]=new Integer(type);
			poll[2]=new Integer(answer);
			poll[3]=lines;
		}
		return poll;
	}

	/**
	 * Lays out the result card. With results true it clears m_result and creates a new chart, so
	 * each sent poll starts its tally from zero; with false it only re-lays out the existing chart
	 * or details text, which keeps the collected responses.
	 */
	private void buildResultTab(boolean results, boolean scrolled) {
		Dimension screenSize, size;
		String[] string;
		GridBagConstraints c;
		Component component;
		Container conE;

		m_panel[RESULT_PANEL].removeAll();
		c=new GridBagConstraints();
		if (results) {
			m_result.setText("");
			// Counts expected respondents: a node of type Group adds the number stored in its
			// element 38, and any other node adds one.
			m_users=(Vector) ClassRegistry.doCommand("AppletManager",
				106, new Integer(14), true);
			int users=0;
			for (int i=0;i<m_users.size();i++)
				if (Messages.isNodeType((String[]) m_users.elementAt(i), "Group"))
					users+=Integer.parseInt(((String[]) m_users.elementAt(i))[38]);
				else
					users++;
			m_chart=new Chart(0, users);
			// Chart rows follow the response layout that messageReceived indexes: for types 0 and
			// 1 row 0 is yes/true and row 1 is no/false, for types 2 and 3 there is one row per
			// choice, and an essay poll has no answer rows. The responses row is always last.
			if (m_type==1) {
				m_chart.add(Strings.POLL_YES);
				m_chart.add(Strings.POLL_NO);
				m_chart.setType(1);
			} else if (m_type==0) {
				m_chart.add(Strings.POLL_TRUE);
				m_chart.add(Strings.POLL_FALSE);
				m_chart.setType(1);
			} else if (m_type==4)
				;
			else {
				m_chart.setType(m_type==3 ? 2 : 0);
				string=getChoices(m_args);
				for (int i=0;i<string.length;i++)
					m_chart.add(string[i]);
			}
			m_chart.add(Strings.POLL_RESPONSES);
		}

		c.insets=new Insets(4, 4, 4, 4);
		c.anchor=GridBagConstraints.NORTHWEST;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.weightx=0;
		c.weighty=0;
		c.fill=GridBagConstraints.NONE;
		c.gridheight=1;
		c.insets.bottom=0;
		m_panel[RESULT_PANEL].add(component=new Label(Strings.POLL_RESULTS), c);
		component.setForeground(m_foreground);
		c.insets.bottom=4;
		c.insets.left=c.insets.right=8;
		c.weightx=1;
		c.weighty=1;
		c.fill=GridBagConstraints.BOTH;
		// The details checkbox picks what the card shows: the per-user text in m_result when
		// checked, or the chart when not.
		if (m_details.getState())
			component=m_result;
		else
			component=m_chart;
		component.setVisible(false);
		conE=null;
		if (!scrolled)
			m_panel[RESULT_PANEL].add(component, c);
		else {
			conE=new ScrollPane();
			conE.add(component);
			m_panel[RESULT_PANEL].add(conE, c);
		}
		c.weighty=0;
		c.weightx=1;
		c.fill=GridBagConstraints.HORIZONTAL;
		m_panel[RESULT_PANEL].add(m_details, c);
		c.gridheight=GridBagConstraints.RELATIVE;
		c.anchor=GridBagConstraints.CENTER;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.gridwidth=1;
		m_panel[RESULT_PANEL].add(new Label(""), c);
		m_panel[RESULT_PANEL].add(m_button[BACK3_BUTTON], c);
		m_panel[RESULT_PANEL].add(m_button[CANCEL4_BUTTON], c);
		m_panel[RESULT_PANEL].add(m_button[SAVE2_BUTTON], c);
		// REMAINDER is 0 and RELATIVE is -1, so REMAINDER-1 makes this button next-to-last in its
		// row, before the closing spacer label.
		c.gridwidth=GridBagConstraints.REMAINDER-1;
		m_panel[RESULT_PANEL].add(m_button[NEW_BUTTON], c);
		c.gridwidth=GridBagConstraints.REMAINDER;
		m_panel[RESULT_PANEL].add(new Label(""), c);
		component.setVisible(true);
		m_panel[RESULT_PANEL].invalidate();
		m_frame.pack();
		// If the packed frame reaches the screen width or height, the card is rebuilt once inside
		// a ScrollPane; results is false there so the tally is kept, and scrolled is true so the
		// recursion stops.
		if (!scrolled && !m_details.getState()) {
			screenSize=m_tools.getScreenSize();
			size=m_frame.getSize();
			if (size.width>=screenSize.width || size.height>=screenSize.height) {
				buildResultTab(false, true);
			}
		}
	}

	public void itemStateChanged(ItemEvent a_itemEvent) {
		// Toggling details rebuilds the card without resetting results, switching between the
		// chart and the text view.
		if (a_itemEvent.getSource()==m_details)
			buildResultTab(false, false);
	}

	/**
	 * The listener is attached only for the host (see run and doCommand 5), so closing the host's
	 * frame also sends command 9 to ConnectionManager through hidePoll(true).
	 */
	public void windowClosing(WindowEvent a_windowEvent) {
		hidePoll(true);
	}

	/**
	 * Notifies ConnectionManager, passing control 14 and whether this applet is the host; called
	 * whenever a poll is opened or loaded.
	 */
	private void pollStarting() {
		ClassRegistry.doCommand("ConnectionManager",
			8,
			new Object[] { null, null, new Integer(14),
			new Boolean(m_host) });
	}

	/**
	 * Does nothing until run has made the connection and frame. On the first showing it packs the
	 * frame and places it at m_rectangle, or at the parent's bounds moved to 0,0 if either
	 * coordinate is negative.
	 */
	private void displayFrame() {
		if (m_connection==null || m_frame==null)
			return;
		if (!m_shown) {
			m_frame.setVisible(false);
			m_frame.pack();
			if (m_rectangle==null) {
				m_rectangle=getParent().getBounds();
				if (m_rectangle.x<0 || m_rectangle.y<0)
					m_rectangle.setLocation(0, 0);
			}
			m_frame.setBounds(m_rectangle);
		}
		m_frame.show();
		m_shown=true;
	}

	/**
	 * Maps a node identifier, element 0 of a user record, to that record's element 25; it returns
	 * the identifier unchanged if m_users is null or has no match.
	 */
	private String getUser(String a_string) {
		if (m_users!=null)
			for (int i=0;i<m_users.size();i++)
				if (a_string.equals(((String[]) m_users.elementAt(i))[0])) {
					a_string=((String[]) m_users.elementAt(i))[25];
					break;
				}
		return a_string;
	}

	/**
	 * Returns the lines after the first blank line of poll element 3. Example: "Q", "", "A", "B"
	 * stops i at 1, ++i is 2, and the array has 4-2=2 entries, A and B. The caller must ensure a
	 * blank line exists with at least one line after it, or the array size goes negative.
	 */
	private String[] getChoices(Object[] poll) {
		int i, index;
		String[] lines, choices;

		lines=(String[]) poll[3];
		for (i=0;i<lines.length && lines[i].length()!=0;i++);
		choices=new String[lines.length-(++i)];
		for (index=0;index<choices.length;index++)
			choices[index]=lines[i++];
		return choices;
	}

	/**
	 * Reads the first record of a poll archive. Only when it holds a control 14 message does this
	 * return its type, store its answer in m_answer and copy its lines into m_text, one per line;
	 * otherwise it returns -1 and leaves the text alone. Callers rebuild the poll from m_text with
	 * buildPoll.
	 */
	private int validate(String a_string, boolean local) {
		int answer=-1;
		MessageArchive archive;
		Message message;
		Object[] args;
		String[] string;

		if (a_string==null)
			return answer;
		archive=new MessageArchive(m_connection, m_temp, a_string, local);
		if (archive.isValid()) {
			args=archive.read(1);
			archive.close();
			if (args!=null) {
				message=(Message) args[2];
				if (message.getControl()==14) {
					args=Messages.unmarshallPollingMessage(message);
					answer=((Integer) args[1]).intValue();
					m_answer=((Integer) args[2]).intValue();
					string=(String[]) args[3];
					m_text.setText("");
					for (int i=0;i<string.length;i++)
						m_text.append(string[i]+"\n");
				}
			}
		}
		return answer;
	}

	/**
	 * Entry point for commands sent through ClassRegistry. It returns a Boolean only for actions
	 * 0, 1 and 15; every other action returns null.
	 */
	public Object doCommand(int action, Object object) {
		Boolean aBool=null;

		if (m_verbose)
			System.out.println(NAME+":"+action+":"+object);
		switch (action) {
			case 0:
				aBool=new Boolean(true);
				break;
			case 1:
			case 15:
				aBool=new Boolean(m_frame.isVisible());
				break;
			case 2:
			case 8:
				pollStarting();
				if (m_host) {
					setDisplay(START_TAB);
					displayFrame();
				}
				break;
			case 3:
			case 6:
			case 7:
			case 9:
				hidePoll(true);
				break;
			case 4:
				// Action 4 feeds a message in as if it had arrived on the connection.
				messageReceived(null, object);
				break;
			case 5:
				// Action 5 sets the role. The window listener is removed first, so repeating this
				// command never adds it twice, and re-added only for a host.
				m_host=((String) object).equals("Host");
				m_frame.removeWindowListener(this);
				if (m_host)
					m_frame.addWindowListener(this);
				break;
			case PollingApplet.START:
				if (m_host && !m_frame.isVisible() && object instanceof Object[]
					&& m_thread==null) {
					m_startPoll=(Object[]) object;
					m_thread=new Thread(this);
					m_thread.start();
				}
				break;
			default:
				System.out.println(NAME+":UNKNOWN:"+"doCommand:"+action);
				break;
		}
		return aBool;
	}

	/**
	 * A participant treats a polling message of type 69 as a signal to hide the poll; any other
	 * type is shown as a fresh unanswered preview. A host tallies signed responses, but only while
	 * the result card is showing.
	 */
	public void messageReceived(Connection connection, Object object) {
		Message message;
		Object[] args, poll;
		String[] signed, response;
		String yes, user, no;

		message=(Message) object;
		if (!m_host) {
			args=Messages.unmarshallPollingMessage(message);
			if (args!=null) {
				if (((Integer) args[1]).intValue()==69) {
					hidePoll();
				} else {
					if (!m_frame.isVisible())
						displayFrame();
					m_answer=0xFFFF;
					if (buildPreviewTab(args, false))
						setDisplay(PREVIEW_TAB);
				}
			}
		} else {
			if (m_tab==null || !m_tab.equals(RESULT_TAB)) {
				return;
			}
			args=Messages.unmarshallSignedMessage(message);
			if (args==null)
				return;
			poll=Messages.unmarshallPollingMessage((Message) args[1]);
			if (poll==null)
				return;
			signed=(String[]) args[0];
			response=(String[]) poll[3];
			if (response==null || response.length<2)
				return;
			// For a choice poll a response must hold one flag per choice plus the user field, or
			// it is dropped, so a response to an earlier poll with a different choice count is not
			// tallied.
			if (m_type!=0 && m_type!=1 && m_type!=4 &&
				(m_args==null || response.length!=getChoices(m_args).length+1))
				return;
			user=response[0];
			// A response carrying no user name is labelled with the signer's name looked up in
			// m_users.
			if (user==null) {
				user=getUser(signed[0]);
			}
			no=m_type==0 ? Strings.POLL_FALSE : Strings.POLL_NO;
			yes=m_type==0 ? Strings.POLL_TRUE : Strings.POLL_YES;
			// For an essay poll response[1] is the essay text, and putting it in no makes the text
			// itself appear in the details line.
			if (m_type==4) {
				no=response[1];
			}
			m_result.append(user+", "+(response[1].equals("1") ? yes :
				no));
			for (int i=2;i<response.length;i++)
				m_result.append(", "+(response[i].equals("1") ? yes :
					no));
			m_result.append("\n");
			int index=2;
			if (m_type==1)
				m_chart.adjustValue(response[1].equals("1") ? 0 : 1, 1);
			else if (m_type==0)
				m_chart.adjustValue(response[1].equals("1") ? 0 : 1, 1);
			else if (m_type==4) {
				index=0;
			}
			else {
				// For types 2 and 3 response[i] is the flag for choice i-1. Example: "1", "0", "1"
				// over three choices adds one to rows 0 and 2, and index becomes 3, the responses
				// row.
				for (index=1;index<response.length;index++)
					if (response[index].equals("1"))
						m_chart.adjustValue(index-1, 1);
				index=response.length-1;
			}
			// Every accepted response adds one to the responses row: row 2 for types 0 and 1, row
			// 0 for essays, and the last row for choice polls.
			m_chart.adjustValue(index, 1);
		}
	}

	public void windowOpened(WindowEvent a_windowEvent) {
	}

	public void windowDeiconified(WindowEvent a_windowEvent) {
	}

	public void windowActivated(WindowEvent a_windowEvent) {
	}

	public void actionPerformed(ActionEvent a_actionEvent) {
		boolean aBool=false;
		String string;
		int i;

		// The start card's Next button. The list index is the new poll type, except for browse or
		// a saved poll, which load a file through validate. aBool marks a loaded poll, which then
		// falls through to the preview step below; a cancelled or invalid file leaves the start
		// card showing.
		if (a_actionEvent.getSource()==m_button[NEXT1_BUTTON]) {
			m_answer=0xFFFF;
			i=m_list.getSelectedIndex();
			if (i==POLL_BROWSE || i>=POLL_SAVED) {
				i=validate(i>=POLL_SAVED ? m_temp+m_list.getSelectedItem() :
					MessageArchive.promptForFile(m_frame, Strings.POLLING, 0,
						m_temp, "*.poll"), true);
				if (i==-1) {
					return;
				}
				aBool=true;
			}
			if (i!=2 && i!=3)
				m_label.setText(Strings.POLL_BUILD1);
			else
				m_label.setText(Strings.POLL_BUILD2);
			m_label.invalidate();
			setDisplay(BUILD_TAB);
			// For a loaded poll i now holds the type returned by validate, not the list index.
			m_type=i;
			if (!aBool)
				return;
		}
		if (aBool || a_actionEvent.getSource()==m_button[NEXT2_BUTTON]) {
			m_args=buildPoll(m_type, m_answer, m_text.getText());
			if (m_args==null)
				m_tools.beep();
			else if (buildPreviewTab(m_args, false))
				setDisplay(PREVIEW_TAB);
		} else if (a_actionEvent.getSource()==m_button[NEXT3_BUTTON]) {
			if (m_args!=null) {
				// Sends the poll. The answer is read from the preview checkboxes, and essays
				// switch to the details view because their chart has only a responses row. The
				// result card is cleared before the poll goes out, and responses are tallied only
				// once RESULT_TAB is shown.
				m_answer=getAnswer(m_type);
				if (m_type==4)
					m_details.setState(true);
				buildResultTab(true, false);
				m_connection.send(Messages.marshallPollingMessage(
					((Integer) m_args[1]).intValue(), (String[]) m_args[3]));
				setDisplay(RESULT_TAB);
			}
		} else if (a_actionEvent.getSource()==m_button[BACK1_BUTTON])
			new Thread(this).start();
		else if (a_actionEvent.getSource()==m_button[BACK2_BUTTON]) {
			// Keeps any checkbox answer chosen on the preview before returning to edit the text.
			m_answer=getAnswer(m_type);
			setDisplay(BUILD_TAB);
		}
		else if (a_actionEvent.getSource()==m_button[BACK3_BUTTON]) {
			// Withdraws the sent poll: a type 69 polling message makes participants hide it.
			m_connection.send(Messages.marshallPollingMessage(69, null));
			setDisplay(PREVIEW_TAB);
		}
		else if (a_actionEvent.getSource()==m_button[NEW_BUTTON]) {
			m_connection.send(Messages.marshallPollingMessage(69, null));
			new Thread(this).start();
		}
		else if (a_actionEvent.getSource()==m_button[SUBMIT_BUTTON]
			|| a_actionEvent.getSource()==m_button[YES_BUTTON])
			if (m_host)
				setButtonLabels(1);
			else {
				sendResponse(true);
				hidePoll();
			}
		else if (a_actionEvent.getSource()==m_button[NO_BUTTON]) {
			if (m_host)
				setButtonLabels(2);
			else {
				sendResponse(false);
				hidePoll();
			}
		} else if (a_actionEvent.getSource()==m_button[SAVE_BUTTON]) {
			if (m_args!=null) {
				string=MessageArchive.promptForFile(m_frame,
					Strings.POLLING, 1, m_temp, "*.poll");
				if (string!=null) {
					MessageArchive archive=new MessageArchive(null, m_temp, null);
					if (archive.open(string, false, true, true)) {
						m_answer=getAnswer(m_type);
						// Stores the poll with its current answer as one archive record, the form
						// that validate reads back.
						archive.write(Messages.marshallPollingMessage(
							((Integer) m_args[1]).intValue(), m_answer,
							(String[]) m_args[3]), true);
						archive.addSummary(null);
						archive.close();
					}
				}
			}
		} else if (a_actionEvent.getSource()==m_button[SAVE2_BUTTON]) {
			if (m_args!=null) {
				string=MessageArchive.promptForFile(m_frame,
					Strings.POLLING, 0, m_temp, "*.txt", true);
				if (string!=null)
					saveResults(string);
			}
		} else if (a_actionEvent.getSource()==m_button[CANCEL1_BUTTON] ||
			a_actionEvent.getSource()==m_button[CANCEL2_BUTTON] ||
			a_actionEvent.getSource()==m_button[CANCEL3_BUTTON] ||
			a_actionEvent.getSource()==m_button[CANCEL4_BUTTON]) {
			windowClosing(null);
		}
	}

	/**
	 * Cancels a pending stop begun by stop().
	 */
	public void start() {
		abort();
	}

	private void hidePoll() {
		hidePoll(false);
	}

	/**
	 * The frame's bounds are saved only once it has been shown; stopControl also sends command 9
	 * for control 14 to ConnectionManager, which hidePoll() without arguments skips.
	 */
	private void hidePoll(boolean stopControl) {
		if (m_shown)
			m_rectangle=m_frame.getBounds();
		m_frame.setVisible(false);
		if (stopControl)
			ClassRegistry.doCommand("ConnectionManager",
				9, new Integer(14));
	}

	private void setDisplay(String a_string) {
		setDisplay(a_string, false);
	}

	/**
	 * With build true, which run requests once, this creates all buttons, text areas, the list and
	 * the card layout and adds them to the frame. The preview and result cards stay empty until
	 * buildPreviewTab and buildResultTab fill them. Every call then shows the named card and
	 * records it in m_tab.
	 */
	private void setDisplay(String a_string, boolean build) {
		GridBagConstraints c;
		Component component;

		if (build) {
			c=new GridBagConstraints();
			for (int i=0;i<m_panel.length;i++)
				m_panel[i]=new Panel(new GridBagLayout());
			m_button[CANCEL1_BUTTON]=new Button(Strings.POLL_CANCEL);
			m_button[CANCEL2_BUTTON]=new Button(Strings.POLL_CANCEL);
			m_button[CANCEL3_BUTTON]=new Button(Strings.POLL_CANCEL);
			m_button[CANCEL4_BUTTON]=new Button(Strings.POLL_CANCEL);
			m_button[NEXT1_BUTTON]=new Button(Strings.POLL_NEXT);
			m_button[NEXT2_BUTTON]=new Button(Strings.POLL_NEXT);
			m_button[NEXT3_BUTTON]=new Button(Strings.POLL_NEXT);
			m_button[BACK1_BUTTON]=new Button(Strings.POLL_BACK);
			m_button[BACK2_BUTTON]=new Button(Strings.POLL_BACK);
			m_button[BACK3_BUTTON]=new Button(Strings.POLL_BACK);
			m_button[SAVE_BUTTON]=new Button(Strings.POLL_SAVE);
			m_button[SAVE2_BUTTON]=new Button(Strings.POLL_SAVE);
			m_button[NEW_BUTTON]=new Button(Strings.POLL_NEW);
			m_button[SUBMIT_BUTTON]=new Button(Strings.POLL_SUBMIT);
			m_button[CANCEL_BUTTON]=new Button(Strings.POLL_CANCEL);
			m_button[YES_BUTTON]=new Button(Strings.POLL_YES);
			m_button[NO_BUTTON]=new Button(Strings.POLL_NO);
			for (int i=0;i<m_button.length;i++)
				m_button[i].addActionListener(this);
			m_text=new TextArea(6, 40);
			m_text.setBackground(Color.white);
			m_essay=new TextArea(6, 40);
			m_essay.setBackground(Color.white);
			m_result=new TextArea(6, 40);
			m_result.setBackground(Color.white);
			m_details=new Checkbox(Strings.POLL_DETAILS, false);
			m_details.setForeground(m_foreground);
			m_details.addItemListener(this);
			m_list=new List(6, false);
			refreshList();

			c.insets=new Insets(4, 4, 4, 4);
			c.anchor=GridBagConstraints.NORTHWEST;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.weightx=0;
			c.weighty=0;
			c.fill=GridBagConstraints.NONE;
			c.gridheight=1;
			c.insets.bottom=0;
			m_panel[START_PANEL].add(component=new Label(Strings.POLL_CHOOSE1), c);
			component.setForeground(m_foreground);
			c.insets.bottom=4;
			c.insets.left=c.insets.right=8;
			c.weightx=1;
			c.weighty=1;
			c.fill=GridBagConstraints.BOTH;
			c.gridheight=GridBagConstraints.RELATIVE;
			m_panel[START_PANEL].add(m_list, c);
			c.anchor=GridBagConstraints.CENTER;
			c.weighty=0;
			c.weightx=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.gridheight=GridBagConstraints.REMAINDER;
			c.gridwidth=1;
			m_panel[START_PANEL].add(new Label(""), c);
			m_panel[START_PANEL].add(m_button[CANCEL1_BUTTON], c);
			c.gridwidth=GridBagConstraints.REMAINDER-1;
			m_panel[START_PANEL].add(m_button[NEXT1_BUTTON], c);
			c.gridwidth=GridBagConstraints.REMAINDER;
			m_panel[START_PANEL].add(new Label(""), c);

			c.insets=new Insets(4, 4, 4, 4);
			c.anchor=GridBagConstraints.NORTHWEST;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.weightx=0;
			c.weighty=0;
			c.fill=GridBagConstraints.NONE;
			c.gridheight=1;
			c.insets.bottom=0;
			m_panel[BUILD_PANEL].add(m_label=new Label(Strings.POLL_BUILD2), c);
			m_label.setForeground(m_foreground);
			c.insets.bottom=4;
			c.insets.left=c.insets.right=8;
			c.weightx=1;
			c.weighty=1;
			c.fill=GridBagConstraints.BOTH;
			c.gridheight=GridBagConstraints.RELATIVE;
			m_panel[BUILD_PANEL].add(m_text, c);
			c.anchor=GridBagConstraints.CENTER;
			c.weighty=0;
			c.weightx=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.gridheight=GridBagConstraints.REMAINDER;
			c.gridwidth=1;
			m_panel[BUILD_PANEL].add(new Label(""), c);
			m_panel[BUILD_PANEL].add(m_button[BACK1_BUTTON], c);
			m_panel[BUILD_PANEL].add(m_button[CANCEL2_BUTTON], c);
			c.gridwidth=GridBagConstraints.REMAINDER-1;
			m_panel[BUILD_PANEL].add(m_button[NEXT2_BUTTON], c);
			c.gridwidth=GridBagConstraints.REMAINDER;
			m_panel[BUILD_PANEL].add(new Label(""), c);

			m_layout=new CardLayout();
			m_tabs=new Panel(m_layout);
			m_tabs.add(m_panel[START_PANEL], START_TAB);
			m_tabs.add(m_panel[BUILD_PANEL], BUILD_TAB);
			m_tabs.add(m_panel[PREVIEW_PANEL], PREVIEW_TAB);
			m_tabs.add(m_panel[RESULT_PANEL], RESULT_TAB);
			m_frame.add(m_tabs);
		}
		m_layout.show(m_tabs, a_string);
		m_tab=a_string;
		if (m_tab.equals(START_TAB))
			m_list.requestFocus();
		else if (m_tab.equals(PREVIEW_TAB))
			m_button[NEXT3_BUTTON].requestFocus();
		else if (m_tab.equals(RESULT_TAB))
			m_button[NEW_BUTTON].requestFocus();
		else if (m_tab.equals(BUILD_TAB))
			if (m_list.getSelectedIndex()>=POLL_BROWSE)
				m_button[NEXT2_BUTTON].requestFocus();
			else
				m_text.requestFocus();
		m_frame.validate();
	}

	public void windowDeactivated(WindowEvent a_windowEvent) {
	}

	/**
	 * m_destroyed makes a second call a no-op. The frame and listener are released only if run got
	 * as far as creating them.
	 */
	public void destroy() {
		if (m_destroyed)
			return;
		m_destroyed=true;
		abort();
		if (m_thread!=null)
			m_thread.stop();
		ClassRegistry.remClass(NAME, this);
		if (m_connection!=null)
			m_connection.removeMessageListener(this, 14);
		if (m_frame!=null)
			m_frame.dispose();
		if (m_verbose)
			System.out.println(NAME+":destroyed");
	}

	private String getIdentifier() {
		// Only a non-null identifier is cached, so while it is unavailable each call asks
		// AppletManager again and OFFLINE is returned.
		if (m_identifier==null)
			m_identifier=(String) ClassRegistry.doCommand
				("AppletManager", 104,
				new Integer(25));
		if (m_identifier==null)
			return Strings.OFFLINE;
		else
			return m_identifier;
	}

	/**
	 * Loads a poll file straight into the preview for the START command. Any failure, such as an
	 * unreadable file, a non-poll record or a choice poll without choices, beeps and hides the
	 * frame; only success notifies ConnectionManager.
	 */
	private void startPoll(String a_file, boolean local) {
		boolean aBool=false;

		if (a_file!=null) {
			int i=validate(a_file, local);
			if (i!=-1) {
				displayFrame();
				m_type=i;
				m_args=buildPoll(m_type, m_answer, m_text.getText());
				if (m_args!=null && buildPreviewTab(m_args, false)) {
					setDisplay(PREVIEW_TAB);
					aBool=true;
				}
			}
		}
		if (aBool)
			pollStarting();
		else {
			m_tools.beep();
			hidePoll();
		}
	}

	/**
	 * Appends a plain-text report with CRLF line ends: the poll-type title from m_list, the
	 * question words joined by spaces, the marked answers after the blank line, each choice after
	 * ", ", then the per-user results. Example: "Pick", "", "A", "B" with type 2 and answer 1
	 * writes "Pick , No, Yes", then ", A, B", then the results.
	 */
	private void saveResults(String a_string) {
		try {
			FileOutputStream fos=new FileOutputStream(a_string, true);
			byte[] eol=new String("\r\n").getBytes();
			byte[] comma=new String(", ").getBytes();
			byte[] space=new String(" ").getBytes();
			// The poll type is used as a list index, which holds because the first five entries of
			// m_list are the poll types in type order.
			fos.write(m_list.getItem(((Integer) m_args[1]).intValue()).getBytes());
			fos.write(eol);
			String[] strings=(String[]) m_args[3];
			String s=null;
			boolean aBool=false;
			for (int i=0;i<strings.length;i++)
				if (strings[i].length()==0) {
					aBool=true;
					s=getAnswer(strings, i+1);
					if (s!=null) {
						fos.write(comma);
						fos.write(s.getBytes());
					}
					fos.write(eol);
				} else if (!aBool) {
					fos.write(strings[i].getBytes());
					fos.write(space);
				} else {
					fos.write(comma);
					fos.write(strings[i].getBytes());
				}
			// True/false and yes/no polls have no blank line, so their answer is written after the
			// question instead.
			if (s==null && (m_type==1 || m_type==0)) {
				s=getAnswer(null, 0);
				if (s!=null) {
					fos.write(comma);
					fos.write(s.getBytes());
				}
			}
			fos.write(eol);
			fos.write(Parse.replace(m_result.getText(), "\n", "\r\n").getBytes());
			fos.write(eol);
			fos.close();
		}
		catch (Exception e3) {
			Utilities.exceptionHandler(e3);
		}
	}

	/**
	 * Consumes the queued request so a later run shows the start card instead of repeating it.
	 */
	private void startPoll() {
		Object[] args=m_startPoll;

		m_startPoll=null;
		if (args[0] instanceof String && args[1] instanceof Boolean)
			startPoll((String) args[0], ((Boolean) args[1]).booleanValue());
	}

	/**
	 * Sends this participant's answer signed with m_node: the identifier, then "1" or "0" for
	 * types 0 and 1, the trimmed essay text for type 4, or one flag per checkbox for choice polls.
	 * The essay box is cleared for the next poll.
	 */
	private void sendResponse(boolean a_bool) {
		String[] response=new String[2];

		response[0]=getIdentifier();
		if (m_type==1) {
			response[1]=a_bool ? "1" : "0";
		} else if (m_type==0) {
			response[1]=a_bool ? "1" : "0";
		} else if (m_type==4) {
			response[1]=m_essay.getText().trim();
			m_essay.setText("");
		}
		else {
			response=new String[m_checks.length+1];
			response[0]=getIdentifier();
			for (int index=1, loopControl=0;index<response.length;index++,loopControl++)
				response[index]=m_checks[loopControl].getState() ? "1" : "0";
		}
		m_connection.send(Messages.marshallSignedMessage(m_node,
			Messages.marshallPollingMessage(m_type, response)));
	}

	/**
	 * The first six entries are fixed, and the selection is made before saved polls are added, so
	 * m_type can only select one of them; saved polls follow, matching POLL_SAVED.
	 */
	private void refreshList() {
		m_list.removeAll();

		m_list.add(Strings.POLL_NEW_TF);
		m_list.add(Strings.POLL_NEW_YN);
		m_list.add(Strings.POLL_NEW_MCS);
		m_list.add(Strings.POLL_NEW_MCM);
		m_list.add(Strings.POLL_NEW_ESY);
		m_list.add(Strings.BROWSE);
		m_list.select(m_type>=0 && m_type<m_list.getItemCount() ? m_type : 0);
		String[] saved = getSavedPolls(m_temp);
		if (saved != null) {
			for (int i = 0; i < saved.length; i++)
				m_list.add(saved[i]);
		}
	}

	public void windowClosed(WindowEvent a_windowEvent) {
	}

	/**
	 * Lists file names ending in .poll, in any letter case, in the given directory. It returns
	 * null when Utilities.needUrl accepts the path, when none are found, or when listing fails;
	 * File.list returns null for a non-directory, which lands in the catch.
	 */
	private String[] getSavedPolls(String a_string) {
		Vector v;
		String[] strings, polls;

		if (Utilities.needUrl(a_string))
			return null;

		polls=null;
		try {
			if (PrivilegeManager.netscapeBrowser())
				netscape.security.PrivilegeManager.enablePrivilege
					("UniversalFileAccess");
			v=new Vector();
			strings=(new File(a_string)).list();
			for (int i=0;i<strings.length;i++)
				if (strings[i].toLowerCase().endsWith(".poll"))
					v.addElement(strings[i]);
			if (v.size()>0) {
				polls=new String[v.size()];
				v.copyInto(polls);
			}
		}
		catch (Exception e) {
			Utilities.exceptionHandler(e);
		}
		return polls;
	}

	/**
	 * Records the host's expected answer for types 0 and 1, with 1 for yes/true and 2 for
	 * no/false, and relabels the buttons to mark it.
	 */
	private void setButtonLabels(int a_int) {
		m_answer=a_int;
		setButtonLabels();
	}

	/**
	 * Both labels are reset first so only the current answer is marked; any type other than 1 gets
	 * the true/false labels.
	 */
	private void setButtonLabels() {
		m_button[YES_BUTTON].setLabel(m_type==1 ? Strings.POLL_YES :
			Strings.POLL_TRUE);
		m_button[NO_BUTTON].setLabel(m_type==1 ? Strings.POLL_NO :
			Strings.POLL_FALSE);
		if (m_answer==1)
			m_button[YES_BUTTON].setLabel(m_type==1 ? Strings.POLL_YES_ANSWER :
				Strings.POLL_TRUE_ANSWER);
		else if (m_answer==2)
			m_button[NO_BUTTON].setLabel(m_type==1 ? Strings.POLL_NO_ANSWER :
				Strings.POLL_FALSE_ANSWER);
		m_button[YES_BUTTON].invalidate();
		m_button[NO_BUTTON].invalidate();
	}

	/**
	 * Stops listening for control 14 and hides the frame after a connection error.
	 */
	public void messageError(Connection connection, String string) {
		m_connection.removeMessageListener(this, 14);
		m_frame.setVisible(false);
	}

	private void abort() {
		if (m_stopThread!=null) {
			m_stopThread.abort();
			m_stopThread=null;
		}
	}

	/**
	 * Formats m_answer as text, or returns null when no answer is set. For choice polls it gives
	 * one yes or no per choice line from a_int on. Example: type 3, answer 5 (binary 101), three
	 * choices gives "Yes, No, Yes"; type 2, answer 1, two choices gives "No, Yes".
	 */
	private String getAnswer(String[] lines, int a_int) {
		String s=null;
		int index, loopControl, mask;

		if (m_answer==0xFFFF)
			;
		else if (m_type==1)
			s=m_answer==1 ? Strings.POLL_YES : Strings.POLL_NO;
		else if (m_type==0)
			s=m_answer==1 ? Strings.POLL_TRUE : Strings.POLL_FALSE;
		else if (m_type==2 || m_type==3) {
			s="";
			mask=1;
			for (index=a_int, loopControl=0;index<lines.length;index++, mask<<=1) {
				if (loopControl++>0)
					s+=", ";
				if (m_type==3)
					s+=(m_answer&mask)==mask ? Strings.POLL_YES : Strings.POLL_NO;
				else
					s+=m_answer==index-a_int ? Strings.POLL_YES : Strings.POLL_NO;
			}
		}
		return s;
	}

	/**
	 * Reads the answer from the checkboxes for choice polls and returns m_answer unchanged for
	 * other types. Type 3 builds a mask, so the first and third checked give 1|4=5; type 2 takes
	 * the first checked index. With nothing checked both return 0xFFFF.
	 */
	private int getAnswer(int a_int) {
		int i=m_answer;

		if (a_int==3 || a_int==2) {
			i=a_int==3 ? 0 : 0xFFFF;
			for (int index=0, mask=1;index<m_checks.length;index++, mask<<=1) {
				if (m_checks[index].getState()) {
					if (a_int!=3) {
						i=index;
						break;
					} else
						i|=mask;
				}
			}
			if (a_int==3 && i==0)
				i=0xFFFF;
		}
		return i;
	}
	/**
	 * Restores checkbox states from an answer using the same encoding as getAnswer(int), and
	 * leaves them unchecked when no answer is set.
	 */
	private void setAnswer(int type, int answer) {
		if (answer!=0xFFFF && (type==3 || type==2)) {
			for (int index=0, mask=1;index<m_checks.length;index++, mask<<=1) {
				if (type==3)
					m_checks[index].setState((answer&mask)==mask);
				else if (answer==index) {
					m_checks[index].setState(true);
					break;
				}
			}
		}
		setButtonLabels();
	}

	protected void finalize() throws Throwable {
		if (m_verbose)
			System.out.println("finalize:"+this);
	}

	/**
	 * The first run (from init) fetches the connection and temporary directory, builds the frame
	 * and starts listening for control 14. Later runs, from Back, New or START, either load the
	 * queued poll or return to the start card. Clearing m_thread at the end lets START spawn a new
	 * thread.
	 */
	public void run() {
		if (m_connection!=null) {
			if (m_startPoll!=null)
				startPoll();
			else {
				refreshList();
				setDisplay(START_TAB);
			}
		} else {
			try {
				m_connection=(Connection) ClassRegistry.doCommand("ConnectionManager",
					119, null, true);
			}
			catch (Exception e) {
				m_connection=null;
			}
			if (m_connection!=null) {
				m_temp=(String) ClassRegistry.doCommand("ConnectionManager",
					133, null, true);
				if (PrivilegeManager.netscapeBrowser())
					netscape.security.PrivilegeManager.enablePrivilege
						("UniversalFileAccess");
				m_frame=new Frame(Strings.POLLING);
				m_frame.setBackground(m_background);
				FontUtilities.setIcon(m_frame, AppletParameters.getString(this, "Icon",
					m_temp+"pollingapplet.gif"));
				if (m_host)
					m_frame.addWindowListener(this);
				m_node=(String) ClassRegistry.doCommand
					("AppletManager", 104,
					new Integer(0), true);
				m_tools=getToolkit();
				setDisplay(m_host ? START_TAB : PREVIEW_TAB, true);
				m_connection.addMessageListener(this, 14);
				ClassRegistry.addClass(NAME, this); // Register class.
			}
		}
		// AppletManager hears about the load only once, even if the connection was not available
		// on this run.
		if (!m_loaded) {
			m_loaded=true;
			ClassRegistry.doCommand("AppletManager", 101,
				NAME);
		}
		m_thread=null;
	}

	public void windowIconified(WindowEvent a_windowEvent) {
	}

	/**
	 * Fills the preview card from a poll array and sets m_type and m_answer from it. It returns
	 * false after beeping when a choice poll has no choices, and leaves the card without its new
	 * layout. Checkboxes are recreated each time: type 2 shares a CheckboxGroup so only one can be
	 * checked, and type 3 allows any number.
	 */
	private boolean buildPreviewTab(Object[] args, boolean scrolled) {
		boolean aBool=true;
		int index;
		String[] strings, lines;
		Container content;
		ScrollPane sp;
		BorderPanel bp;
		GridBagConstraints c;
		Component component;
		Insets insets;
		Dimension screenSize, size;

		m_type=((Integer) args[1]).intValue();
		m_answer=((Integer) args[2]).intValue();
		// The hidden-answer buttons are active only for participants; the host uses Next, Back and
		// Save instead.
		m_button[CANCEL_BUTTON].setEnabled(!m_host);
		m_button[SUBMIT_BUTTON].setEnabled(!m_host);
		m_panel[PREVIEW_PANEL].removeAll();
		sp=null;
		content=new Panel(new GridBagLayout());
		if (scrolled)
			(sp=new ScrollPane()).add(content);
		c=new GridBagConstraints();
		c.insets=new Insets(0, 4, 0, 4);
		c.anchor=GridBagConstraints.NORTHWEST;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.weightx=0;
		c.weighty=0;
		c.fill=GridBagConstraints.NONE;
		c.gridheight=1;
		lines=(String[]) args[3];
abort:
		{
			if (m_type==1 || m_type==0 || m_type==4)
				for (index=0;index<lines.length;index++) {
					component=new Label(lines[index]);
					component.setForeground(m_foreground);
					// The last text line gets RELATIVE height for yes/no and true/false polls; an
					// essay keeps height 1 because the essay area follows.
					c.gridheight=index>=lines.length-1 && m_type!=4 ?
						GridBagConstraints.RELATIVE : 1;
					content.add(component, c);
				}
			else {
				for (index=0;index<lines.length &&
					lines[index].length()!=0;index++) {
					content.add(component=new Label(lines[index]),
						c);
					component.setForeground(m_foreground);
				}
				// Moves past the blank line to the first choice; no line left means there are no
				// choices.
				if (++index>=lines.length) {
					m_tools.beep();
					aBool=false;
					break abort;
				}
				c.insets.top=12;
				m_checks=new Checkbox[lines.length-index];
				m_group=m_type==2 ? new CheckboxGroup() : null;
				for (int i1=0;i1<m_checks.length;i1++) {
					m_checks[i1]=new Checkbox(lines[index],
						m_group, false);
					m_checks[i1].setForeground(m_foreground);
					c.gridheight=i1<m_checks.length-1 ?
						1 :
						GridBagConstraints.RELATIVE;
					content.add(m_checks[i1], c);
					c.insets.top=0;
					index++;
				}
			}

			if (m_type==4) {
				c.insets.top=12;
				c.weightx=1;
				c.weighty=1;
				c.fill=GridBagConstraints.BOTH;
				content.add(m_essay, c);
				c.weightx=c.weighty=0;
				c.fill=GridBagConstraints.NONE;
			}

			c.insets.top=12;
			c.insets.bottom=4;
			c.gridheight=GridBagConstraints.RELATIVE;
			// Restores the stored answer into the new checkboxes and button labels.
			setAnswer(m_type, m_answer);
			c.anchor=GridBagConstraints.CENTER;
			c.weighty=0;
			c.weightx=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.gridheight=GridBagConstraints.REMAINDER;
			c.gridwidth=1;
			content.add(new Label(""), c);
			if (m_type==1 || m_type==0) {
				content.add(m_button[YES_BUTTON], c);
				c.gridwidth=GridBagConstraints.REMAINDER-1;
				content.add(m_button[NO_BUTTON], c);
			} else {
				c.gridwidth=GridBagConstraints.REMAINDER-1;
				content.add(m_button[SUBMIT_BUTTON], c);
			}
			c.gridwidth=GridBagConstraints.REMAINDER;
			content.add(new Label(""), c);

			// The host sees preview heading lines and the poll framed in a border panel with
			// navigation buttons; a participant sees only the poll filling the card.
			if (m_host) {
				c.anchor=GridBagConstraints.NORTHWEST;
				c.weightx=0;
				c.weighty=0;
				c.fill=GridBagConstraints.NONE;
				c.gridwidth=GridBagConstraints.REMAINDER;
				c.gridheight=1;
				c.insets.top=4;
				c.insets.bottom=0;
				strings=new FontUtilities(m_panel[START_PANEL].
					getFont()).parseString(Strings.POLL_PREVIEW, null,
					0x10000, true, true, true, false, false);
				for (index=0;index<strings.length;index++) {
					(component=new Label(strings[index])).
						setForeground(m_preview);
					m_panel[PREVIEW_PANEL].add(component, c);
					c.insets.top=0;
				}
				insets=c.insets;
				insets.top=c.insets.bottom=4;
				c.weightx=1;
				c.weighty=1;
				c.fill=GridBagConstraints.BOTH;
				c.gridheight=GridBagConstraints.REMAINDER;
				c.gridwidth=GridBagConstraints.REMAINDER;
				c.anchor=GridBagConstraints.CENTER;
				bp=new BorderPanel(null, 4, m_preview, m_background);
				bp.addComponent(scrolled ? sp : content, c);
				c.gridheight=GridBagConstraints.RELATIVE;
				m_panel[PREVIEW_PANEL].add(bp, c);
				c.insets.top=12;
				c.weighty=0;
				c.weightx=1;
				c.fill=GridBagConstraints.HORIZONTAL;
				c.gridheight=GridBagConstraints.REMAINDER;
				c.gridwidth=1;
				m_panel[PREVIEW_PANEL].add(new Label(""), c);
				m_panel[PREVIEW_PANEL].add(m_button[BACK2_BUTTON], c);
				m_panel[PREVIEW_PANEL].add(m_button[CANCEL3_BUTTON], c);
				m_panel[PREVIEW_PANEL].add(m_button[SAVE_BUTTON], c);
				c.gridwidth=GridBagConstraints.REMAINDER-1;
				m_panel[PREVIEW_PANEL].add(m_button[NEXT3_BUTTON], c);
				c.gridwidth=GridBagConstraints.REMAINDER;
				m_panel[PREVIEW_PANEL].add(new Label(""), c);
			} else {
				c.insets=new Insets(0, 0, 0, 0);
				c.weightx=1;
				c.weighty=1;
				c.fill=GridBagConstraints.BOTH;
				m_panel[PREVIEW_PANEL].add(scrolled ? sp : content, c);
			}
		}
		if (aBool) {
			m_panel[PREVIEW_PANEL].invalidate();
			m_frame.pack();
			// As in buildResultTab, a frame that reaches the screen size is rebuilt once inside a
			// ScrollPane, and that result is returned.
			if (!scrolled) {
				screenSize=m_tools.getScreenSize();
				size=m_frame.getSize();
				if (size.width>=screenSize.width || size.height>=screenSize.height) {
					aBool=buildPreviewTab(args, true);
				}
			}
		}
		return aBool;
	}

	/**
	 * Reads role, colors, frame bounds and verbosity from applet parameters, then starts the
	 * thread whose run does the rest of the setup.
	 */
	public void init() {
		System.out.println("PollingApplet"+Strings.VERSION);
		m_host=AppletParameters.getString(this, "Type", "User").equalsIgnoreCase("Host");
		m_background=Parse.color(AppletParameters.getString
			(this, "Background", "0xC0C0C0"));
		m_foreground=Parse.color(AppletParameters.getString
			(this, "Foreground", "0x000000"));
		m_preview=Parse.color(AppletParameters.getString
			(this, "Preview", "0x0000FF"));
		m_rectangle=AppletParameters.getScreenRectangle(this, 200, 200, 300, 200);
		m_verbose=AppletParameters.getBoolean(this, "Verbose", false);
		m_thread=new Thread(this);
		m_thread.start();
	}
}
