package unnamed;

import dk.torlatro.wallbreaker2.PMMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	public static boolean sent;
	public static boolean sendFailed;
	public static String smsUrl;

	public static boolean visible = false;
	public static int state = 0; // prompt shown by drawHelp() and sent by startSend()
	public static boolean confirmed = false; // a send is under way
	public static boolean paused = false; // campaign locked after game over
	public static int selection = 0; // frames shown after sent
	public static int keyState = 0; // frames shown after sendFailed
	public static boolean busy = false;
	public static int result = 0;
	public static boolean active = false;

	public static int arrowBounce = 0; // bounce offset of the scroll arrows
	public static int scrollLine = 0; // first text line shown
	public static boolean moreAbove = false; // more lines above
	public static boolean moreBelow = false; // more lines below
	public static boolean pending = false;
	public static byte[] buffer = new byte[5];
	public static boolean done = false;
	public static int screenWidth = 128;
	public static int screenHeight = 149;

	private static final int ARROW_UP = 0x00;
	private static final int ARROW_DOWN = 0x01;

	/**
	 * Clears the whole area to black and draws a fixed white notice; drawSendFailed below does the
	 * same with its own text and x offset.
	 */
	public static final void drawWait(final Graphics targetGraphics) {
		// clear screen
		targetGraphics.setColor(0x000000);
		targetGraphics.setClip(0, 0, screenWidth, screenHeight);
		targetGraphics.fillRect(0, 0, screenWidth, screenHeight);
		targetGraphics.setColor(255, 255, 255);
		targetGraphics.drawString("请稍候...", 35, 70, 0);
	}

	public static final void drawSendFailed(final Graphics targetGraphics) {
		// clear screen
		targetGraphics.setColor(0x000000);
		targetGraphics.setClip(0, 0, screenWidth, screenHeight);
		targetGraphics.fillRect(0, 0, screenWidth, screenHeight);
		targetGraphics.setColor(255, 255, 255);
		targetGraphics.drawString("短信发送失败", 20, 70, 0);
	}

	/**
	 * Splits text into lines no wider than width pixels in the given font, preferring to break
	 * where a run of spaces ends and otherwise breaking between any two characters. Returns null
	 * for null text and an empty array for empty text.
	 */
	public static final String[] wrapText(final String text, final Font font, final int width) {
		String[] r = null;
		if (text != null) {
			final Vector v = new Vector();
			int lineStart = 0;
			int tpos;
			int tposb;
			int tposf;
			int w;
			char t;
			boolean spc;
			// Each pass scans one line: tposb marks where it ends and tposf where the next one
			// starts, with 0 meaning not yet set.
			while (lineStart < text.length()) {
				tposb = 0;
				tposf = 0;
				spc = false;
				w = 0;
				for (tpos = lineStart; tpos < text.length(); ++tpos) {
					t = text.charAt(tpos);
					if (t == '\n') {
						if (!spc) {
							tposb = tpos;
						}
						tposf = tpos + 1;
						break;
					}
					if (t == ' ') {
						tposb = tpos;
						tposf = tpos;
						spc = true;
					} else if (spc) { // space preceded this character, so a line may break here
						// The line then ends just before this word, keeping the spaces, and the
						// next line starts at it.
						tposb = tpos;
						tposf = tpos;
						spc = false;
					}
					w += font.charWidth(t);
					// Spaces add width but never trigger the break, so trailing spaces may
					// overhang the limit.
					if (w > width && t != ' ') {
						// With no break point the line is cut before the overflowing character:
						// with 12-pixel glyphs and width 88, seven glyphs take 84 pixels, the
						// eighth reaches 96, so the line ends at lineStart + 7.
						if (tposb == 0) {
							tposb = tpos;
						}
						if (tposf == 0) {
							tposf = tpos;
						}
						break;
					}
				}
				// Only reached when no break happened, since every break stops before the end; the
				// rest of the text becomes the last line.
				if (tpos == text.length()) {
					tposb = tpos;
					tposf = tpos;
				}
				v.addElement(text.substring(lineStart, tposb));
				lineStart = tposf;
			}
			r = new String[v.size()];
			for (tpos = 0; tpos < v.size(); ++tpos) {
				r[tpos] = (String) v.elementAt(tpos);
			}
		}
		return r;
	}

	/**
	 * Draws the prompt selected by state with scrolling and soft-key labels. Each call advances
	 * arrowBounce and may move scrollLine, so call it once per frame.
	 */
	public static final void drawHelp(final Graphics targetGraphics) {
		GameView.pollKeys();
		SoundManager.queueStopAll();
		// clear screen
		targetGraphics.setColor(0x000000);
		targetGraphics.setClip(0, 0, screenWidth, screenHeight);
		targetGraphics.fillRect(0, 0, screenWidth, screenHeight);
		targetGraphics.setColor(255, 255, 255);
		// For state 6, 7 or any value without a case, msg stays empty and wrapText returns no lines,
		// so only the arrows and labels appear.
		String msg = "";
		switch (state) {
		case 1:
			msg = "您的成绩可以参加排名，可以了解自己的实力排行。上传积分仅收取2元。";
			break;
		case 2:
			msg = "弹球用光了？面对如此精彩的钻石冒险之旅，您不想前功尽弃吧！最后的宝藏近在眼前，不要犹豫，在此可以为当前角色增加3个弹球，注意弹球数上限为5，仅2元。";
			break;
		case 3:
			msg = "多么美丽的钻石情缘啊！开启“快速模式”，让您随机体验冒险之旅。仅2元。";
			break;
		case 4:
			msg = "多么美丽的钻石情缘啊！更多精彩故事即将发生，您可以开启后续的1个大关卡，与爱人一起体验更惊险的探险魅力，仅2元。";
			break;
		case 8:
			msg = "弹球用光了？面对如此精彩的钻石冒险之旅，您不想前功尽弃吧！神秘的宝藏等待您的到来，只要发送短信即可获得全新的10个弹球，继续前进，仅2元。";
			break;
		case 5:
			msg = "游戏中可以按＃键购买弹球";
			break;
		}
		targetGraphics.setColor(0x21f300);
		// Text is wrapped in the bold system font to screenWidth - 40 pixels, 88 at the default
		// width, but lines are spaced by the monospace font's height plus 4.
		final String[] lines = wrapText(msg, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), screenWidth - 40);
		final int lineSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
		// With lineSpacing = 20, top = 65 and bottom = 149 - 20 - 10 = 119. Lines at 65, 85 and 105
		// are drawn 20 pixels higher, and the next one at 125 sets moreBelow.
		int top = 60 + lineSpacing - 15;
		int bottom = screenHeight - lineSpacing - 10;
		moreBelow = false;
		int line;
		for (line = scrollLine; line < lines.length; ++line) {
			int y = top + lineSpacing * (line - scrollLine);
			if (y > bottom) {
				moreBelow = true;
				break;
			}
			targetGraphics.drawString(lines[line], screenWidth >> 1, y - 20, Graphics.TOP | Graphics.HCENTER);
		}
		// moreAbove depends only on scrollLine, while moreBelow depends on whether a line was cut off
		// in this frame.
		moreAbove = scrollLine > 0;
		if (moreAbove) {
			targetGraphics.setColor(0xff0000);
			// With lineSpacing 20 the up arrow's tip sits at y 41, 40 or 39 as arrowBounce cycles.
			drawArrow(targetGraphics, screenWidth >> 1, top - lineSpacing - 4 - arrowBounce, ARROW_UP, 0xffffff, 0x000000);
		}
		if (moreBelow) {
			targetGraphics.setColor(0xff0000);
			// With lineSpacing 20 this is 119 + 20 - 4 + 3 - 10 - 5 = 123 plus arrowBounce, so the
			// down arrow moves opposite to the up arrow.
			drawArrow(targetGraphics, screenWidth >> 1, bottom + lineSpacing - 4 + 3 + arrowBounce - 10 - 5, ARROW_DOWN, 0xffffff,
					0x000000);
		}
		// arrowBounce cycles 0, 1, 2, so the arrows bob by up to two pixels.
		arrowBounce += 1;
		if (arrowBounce > 2) {
			arrowBounce = 0;
		}
		// scroll the text with the up and down keys
		if ((GameView.keyState & 0x20) > 0 && (GameView.prevKeyState & 0x20) == 0) {
			// Up needs a fresh press, set now but clear in prevKeyState, and moves one line; down
			// repeats on every frame the key is held. Neither moves past the ends, since each step
			// depends on the matching arrow flag.
			if (moreAbove) {
				scrollLine--;
				if (scrollLine < 0) {
					scrollLine = 0;
				}
			}
		} else if ((GameView.keyState & 0x40) > 0) {
			if (moreBelow) {
				scrollLine++;
			}
		}

		// 选择
		targetGraphics.setColor(0x000000);
		targetGraphics.fillRect(0, screenHeight - 20, screenWidth, 20);
		targetGraphics.setColor(255, 255, 255);
		// state 5 shows only the right label, and values without a case show none.
		switch (state) {
		case 1:
			targetGraphics.drawString("取消", 5, screenHeight - 20, 0);
			targetGraphics.drawString("上传积分", screenWidth - 65, screenHeight - 20, 0);
			break;
		case 2:
			targetGraphics.drawString("返回", 5, screenHeight - 20, 0);
			targetGraphics.drawString("确定", screenWidth - 35, screenHeight - 20, 0);
			break;
		case 3:
			targetGraphics.drawString("返回", 5, screenHeight - 20, 0);
			targetGraphics.drawString("确定", screenWidth - 35, screenHeight - 20, 0);
			break;
		case 4:
			targetGraphics.drawString("返回", 5, screenHeight - 20, 0);
			targetGraphics.drawString("开启关卡", screenWidth - 65, screenHeight - 20, 0);
			break;
		case 5:
			targetGraphics.drawString("确定", screenWidth - 35, screenHeight - 20, 0);
			break;
		case 8:
			targetGraphics.drawString("返回", 5, screenHeight - 20, 0);
			targetGraphics.drawString("确定", screenWidth - 35, screenHeight - 20, 0);
			break;
		}
	}

	/**
	 * Draws a six-row triangle with its tip at (x, y): an up arrow widens downward to 11 pixels, a
	 * down arrow widens upward. When outline differs from color, four inner rows one pixel from
	 * the tip are painted in outline, leaving a one-pixel rim and a full last row; other direction
	 * values draw nothing.
	 */
	public static final void drawArrow(final Graphics targetGraphics, final int x, final int y,
			final int direction, final int color, final int outline) {
		targetGraphics.setColor(color);
		switch (direction) {
		case ARROW_UP:
			for (int i = 0; i < 6; ++i) {
				targetGraphics.drawLine(x - i, y + i, x + i, y + i);
			}
			if (color != outline) {
				targetGraphics.setColor(outline);
				for (int i = 0; i < 4; ++i) {
					targetGraphics.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
				}
			}
			break;
		case ARROW_DOWN:
			for (int i = 0; i < 6; ++i) {
				targetGraphics.drawLine(x - i, y - i, x + i, y - i);
			}
			if (color != outline) {
				targetGraphics.setColor(outline);
				for (int i = 0; i < 4; ++i) {
					targetGraphics.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
				}
			}
			break;
		}
	}

	// single instance
	private static SmsSender s_instance;

	/*
	 * Retrieve singleton instance.
	 */
	public static final SmsSender getInstance() {
		// The first call builds the instance, whose constructor resets it; later calls reset the
		// same object, clearing both outcome flags, smsUrl and message.
		if (null == s_instance) {
			s_instance = new SmsSender();
		} else {
			s_instance.reset();
		}

		return s_instance;
	}

	private String message;

	/**
	 * Constructor.
	 */
	private SmsSender() {
		reset();
	}

	private void reset() {
		sent = false;
		sendFailed = false;
		smsUrl = null;
		message = null;
	}

	public final synchronized void send(final String smsdest, String smsmsg) {
		// prepare url
		smsUrl = new StringBuffer("sms://").append(smsdest).toString();

		// replace a missing or empty message
		if (smsmsg == null || smsmsg.equals("")) {
			smsmsg = "[WARN] Error formatted message!";
		}

		// cache message
		message = smsmsg;

		// keep output
		System.out.println(new StringBuffer("[SMS] ").append(smsmsg).append("\n").append(smsUrl).toString());

		// reset state
		sent = false;
		sendFailed = false;
	}

	/***************************************** 短信链接 *******************************************/

	public static final void startSend() {
		// getInstance() clears the previous outcome, so sent and sendFailed both read false until
		// the new thread finishes.
		final SmsSender s = SmsSender.getInstance();
		// Only states 1 to 4, 6, 7 and 8 call send(); for any other state the thread still starts,
		// with the smsUrl and message that reset() set to null.
		switch (SmsSender.state) {
		case 1:
			// Paid messages read channel code, space, game id joined to channel, then a suffix:
			// the selected level for state 1, IF12 for states 2, 3 and 8, IF2 for state 4.
			s.send(PMMIDlet.smsNumber, new StringBuffer(String.valueOf(PMMIDlet.channelCodes[0])).append(" ")
					.append(PMMIDlet.smsGameId).append(PMMIDlet.smsChannel).append(" ").append(PMMIDlet.selectedLevel)
					.toString());
			break;
		case 2:
			s.send(PMMIDlet.smsNumber, new StringBuffer(String.valueOf(PMMIDlet.channelCodes[0])).append(" ")
					.append(PMMIDlet.smsGameId).append(PMMIDlet.smsChannel).append(" IF12").toString());
			break;
		case 3:
			s.send(PMMIDlet.smsNumber, new StringBuffer(String.valueOf(PMMIDlet.channelCodes[0])).append(" ")
					.append(PMMIDlet.smsGameId).append(PMMIDlet.smsChannel).append(" IF12").toString());
			break;
		case 4:
			s.send(PMMIDlet.smsNumber, new StringBuffer(String.valueOf(PMMIDlet.channelCodes[0])).append(" ")
					.append(PMMIDlet.smsGameId).append(PMMIDlet.smsChannel).append(" IF2").toString());
			break;
		case 6:
			// State 6 sends the invite text to the number typed on the invite screen, not to
			// smsNumber.
			s.send(PMMIDlet.pendingText,
					"强烈推荐手机游戏《敲砖块（欧美豪华版）》轻松快乐，风情无限。进http://wap.games.example，或等会打开帮你申请的链接下载。");
			break;
		case 7:
			// State 7 uses channelCodes[2] and carries the typed number as the last field, sent to
			// smsNumber.
			s.send(PMMIDlet.smsNumber, new StringBuffer(String.valueOf(PMMIDlet.channelCodes[2])).append(" ")
					.append(PMMIDlet.smsGameId).append(PMMIDlet.smsChannel).append(" ")
					.append(PMMIDlet.pendingText).toString());
			break;
		case 8:
			s.send(PMMIDlet.smsNumber, new StringBuffer(String.valueOf(PMMIDlet.channelCodes[0])).append(" ")
					.append(PMMIDlet.smsGameId).append(PMMIDlet.smsChannel).append(" IF12").toString());
			break;
		}
		final Thread t = new Thread(s);
		t.start();
	}

	/**
	 * Works like drawHelp but with fixed text and an input field for PMMIDlet.pendingText.
	 */
	public static final void drawInvite(final Graphics targetGraphics) {
		GameView.pollKeys();
		// clear screen
		targetGraphics.setColor(0x000000);
		targetGraphics.setClip(0, 0, screenWidth, screenHeight);
		targetGraphics.fillRect(0, 0, screenWidth, screenHeight);
		final String msg = "推荐朋友一起来《敲砖块（欧美豪华版）》吧，*号键删除（会有两条信息发送，一条直接发送给你的朋友，另一条由服务器生成链接后发送给你的朋友以方便下载，不收取信息费）。";

		targetGraphics.setColor(0x21f300);
		final String[] lines = wrapText(msg, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), screenWidth - 40);
		final int lineSpacing = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
		int top = 60 + lineSpacing - 15;
		int bottom = screenHeight - lineSpacing - 10;
		moreBelow = false;
		int line;
		for (line = scrollLine; line < lines.length; ++line) {
			final int y = top + lineSpacing * (line - scrollLine);
			if (y > bottom) {
				moreBelow = true;
				break;
			}
			targetGraphics.drawString(lines[line], screenWidth >> 1, y - 20, Graphics.TOP | Graphics.HCENTER);
		}
		moreAbove = scrollLine > 0;
		if (moreAbove) {
			targetGraphics.setColor(0xff0000);
			drawArrow(targetGraphics, screenWidth >> 1, top - lineSpacing - 4 - arrowBounce, ARROW_UP, 0xffffff, 0x000000);
		}
		if (moreBelow) {
			targetGraphics.setColor(0xff0000);
			drawArrow(targetGraphics, screenWidth >> 1, bottom + lineSpacing - 4 + 3 + arrowBounce - 10 - 5, ARROW_DOWN, 0xffffff,
					0x000000);
		}
		arrowBounce += 1;
		if (arrowBounce > 2) {
			arrowBounce = 0;
		}
		// scroll the text with the last non-digit key
		if (lastKey == -1) {
			// lastKey is not cleared here, so after -1 or -6 the text keeps scrolling one line per
			// frame until another key is stored or the end is reached.
			if (moreAbove) {
				scrollLine--;
				if (scrollLine < 0) {
					scrollLine = 0;
				}
			}
		} else if (lastKey == -6) {
			if (moreBelow) {
				scrollLine++;
			}
		}

		// 选择
		targetGraphics.setColor(0x000000);
		targetGraphics.fillRect(0, screenHeight - 20, screenWidth, 20);
		targetGraphics.setColor(255, 255, 255);
		targetGraphics.drawString("返回", 5, screenHeight - 20, 0);
		targetGraphics.drawString("确定", screenWidth - 35, screenHeight - 20, 0);
		// number input field
		targetGraphics.setColor(255, 255, 255);
		targetGraphics.drawString("NO.", 5, 5, 0);
		// drawHalo leaves the clip at its last layer, which for haloColors[1] has offset 0 and is
		// the 88 by 20 field at (35, 5), so the number drawn below is clipped to the field.
		drawHalo(targetGraphics, 35, 5, 88, 20, haloColors[1]);
		if (PMMIDlet.pendingText != null && PMMIDlet.pendingText != "") {
			targetGraphics.setColor(0x000000);
			targetGraphics.drawString(PMMIDlet.pendingText, 40, 5, 0);
		}
	}

	/**
	 * 48 to 57 are the character codes of '0' to '9', and 42 is '*'. PMMIDlet.pendingText must be non-null
	 * here.
	 */
	public static final void handleKey(final int keyCode) {
		// digit keys append to the number
		if (keyCode >= 48 && keyCode <= 57) {
			// Digits beyond PMMIDlet.levelLimit are dropped.
			if (PMMIDlet.pendingText.length() < PMMIDlet.levelLimit) {
				if (keyCode == 48) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "0";
				}
				if (keyCode == 49) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "1";
				}
				if (keyCode == 50) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "2";
				}
				if (keyCode == 51) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "3";
				}
				if (keyCode == 52) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "4";
				}
				if (keyCode == 53) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "5";
				}
				if (keyCode == 54) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "6";
				}
				if (keyCode == 55) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "7";
				}
				if (keyCode == 56) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "8";
				}
				if (keyCode == 57) {
					PMMIDlet.pendingText = PMMIDlet.pendingText + "9";
				}
			}
		} else if (keyCode == 42) { // '*' deletes the last digit
			if (PMMIDlet.pendingText.length() > 0) {
				PMMIDlet.pendingText = PMMIDlet.pendingText.substring(0, PMMIDlet.pendingText.length() - 1);
			}
		} else {
			// Any other key is remembered for drawInvite, which scrolls up on -1 and down on -6.
			lastKey = keyCode;
		}
	}

	/**
	 * Holds the last key handleKey did not use for editing; its start value 0 scrolls nothing.
	 */
	public static int lastKey = 0;
	//光晕
	public static int[][][] haloColors = {
			{ { 9, 0xbfa689 }, { 8, 0x998062 }, { 6, 0xdacbb9 }, { 3, 0xffffff }, { 1, 0xebdcca } },
			{ { 3, 0xbfa689 }, { 2, 0x514331 }, { 1, 0xbfa689 }, { 0, 0xffffff } } };

	// each entry is { border size, color }, drawn from the outermost inwards
	private static void drawHalo(Graphics targetGraphics, int x, int y, int width,
			int height, int[][] layers) {
		// Each layer fills a rectangle grown by its offset on every side, in array order, so later
		// smaller layers paint over earlier ones. For haloColors[1] the first spans 94 by 26 from
		// (32, 2).
		for (int i = 0; i < layers.length; ++i) {
			// A layer without exactly two values stops the drawing.
			if (layers[i].length != 2) {
				break;
			}
			final int offset = layers[i][0];
			targetGraphics.setColor(layers[i][1]);
			targetGraphics.setClip(x - offset, y - offset, width + offset * 2, height + offset * 2);
			targetGraphics.fillRect(x - offset, y - offset, width + offset * 2, height + offset * 2);
		}
	}

	/*
	 * Send sms.
	 */
	public final void run() {
		MessageConnection c = null;

		try {
			c = (MessageConnection) Connector.open(smsUrl);
			System.out.println(new StringBuffer("[SMS] ").append(smsUrl).toString());

			final TextMessage tm = (TextMessage) c.newMessage("text");
			tm.setPayloadText(message);
			// sent is set only after send() returns; any Exception from opening, building or
			// sending sets sendFailed instead.
			c.send(tm);

			// now set result
			sent = true;
		}

		// unsuccessful
		catch (final Exception ex) {
			// set result
			sendFailed = true;
		}

		// always release resources
		finally {
			// The connection is closed whether or not sending worked; a failing close is only
			// printed.
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
