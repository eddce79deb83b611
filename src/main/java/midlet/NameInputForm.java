/*
 * Collects the hero name in a one-field form that listens to its own OK command; a valid entry is
 * written to GameEngine and control returns to the controller's screen.
 */
package midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm extends Form implements CommandListener {
	/** The primary game controller. */
	private GameCanvas controller;
	private Command okCommand = new Command("确定", Command.OK, 1);
	private TextField nameField;

	public NameInputForm(GameCanvas controller, String header) {
		super(header);
		this.controller = controller;
		// Pre-filled with the current name unless it is "无"; input is capped at 12 characters.
		nameField = new TextField(
				"长度为2-12的中、英字符，不能含有' \\ '符号",
				GameEngine.heroName.equals("无") ? null : GameEngine.heroName, 12,
				TextField.ANY);
		this.append(nameField);
		addCommand(okCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			int length;
			// The first failing check picks the message: "a" fails the length check, while "ab\\"
			// passes it and fails on the backslash.
			String hint = (length = nameField.getString().length()) == 0 || nameField.getString() == null ? "名字不能为空！"
					: length < 2 || length > 12 ? "名字应为2-12个英文字符长度！"
							: nameField.getString().indexOf("\\") != -1 ? "不能含有' \\ '字符！"
									: null;
			if (hint != null) {
				Alert alert = new Alert("");
				alert.setTimeout(3000);
				alert.setTitle("名字输入失败！");
				alert.setString(hint);
				controller.getDisplay().setCurrent(alert);
			} else {
				// Clearing nameInputOpen before showScreen marks the input step as done.
				GameEngine.heroName = nameField.getString();
				GameEngine.nameInputOpen = false;
				this.deleteAll();
				this.removeCommand(okCommand);
				controller.showScreen();
			}
		}
	}
}
