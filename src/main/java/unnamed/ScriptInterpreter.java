/*
 * Runs event scripts for scenes. loadScript parses a packed table of events, restores each event's
 * flag byte from the record store, and runs every mode-0 event to completion at once; tick then
 * moves the remaining events forward one step per call. An event fires the first condition row
 * whose conditions all hold, then runs the action row with the same index, tracking each action as
 * 0 (not started), 1 (started, waiting on the game) or 2 (done). A flag of 0 means not fired, and
 * k+1 means row k fired. Flags persist under "fantasy_script_rms": a working record holds scripts
 * visited since the last save, and saveGame merges them into the chosen save record.
 */
package unnamed;

public final class ScriptInterpreter {

	/**
	 * Record id of the most recent save, or 0 for none; lookups fall back to it only when it is
	 * nonzero.
	 */
	private int			  		backupSlot;
	/**
	 * Working record id, fixed at 3 by the constructor; saveGame empties it after merging.
	 */
	private int					slot;
	/**
	 * tick returns early while the value before its post-increment is negative; any other value
	 * lets tick run and is reset to 0.
	 */
	private int					reentryCount;
	/**
	 * Id of the event tick is visiting; saveGame and action kind 0 use it to find the flag to
	 * write.
	 */
	private int					currentEvent;
	/**
	 * Flag that event would get if it finished now: its step plus 1, so row 0 gives 1.
	 */
	private int					currentValue;
	private Game				game;
	/**
	 * True only while tick's event loop runs, so currentEvent and currentValue are valid only
	 * then.
	 */
	private boolean		  processing;
	/**
	 * Set by action kind 0; tick and loadScript then drop the current work and enter waitTarget.
	 */
	private boolean		  waiting;
	/**
	 * Live events of the loaded script; finished one-shot events are removed, so the list shrinks
	 * as play goes on.
	 */
	private ObjectList		events;
	/**
	 * Flags of other scripts that condition kind 1 may ask about, holding only nonzero values, one
	 * entry per script name.
	 */
	private ObjectList		globals;
	/**
	 * Flag table of the loaded script: indices are event ids, colors the event modes, alphas the
	 * flag bytes, all in event order.
	 */
	private SpriteData			currentScript;
	private String		  	waitTarget;
	/**
	 * When non-null, trimName cuts names at their last '.', so record keys carry no extension.
	 */
	private String		  	scriptExtension;
	
	/**
	 * 构建解释器
	 * @param cpnt	未使用
	 * @param ext	文件后缀
	 */
	public ScriptInterpreter(int cpnt, String ext) {
		// With no save selected, only the working record is consulted until setBackupSlot or
		// saveGame sets one.
		backupSlot = 0;
		scriptExtension = ext;
		slot = 3;
		// Makes sure the store holds records up to the working slot before any read.
		initStore(slot);
	}
	
	/**
	 * 设置游戏内容
	 * @param g
	 */
	public final void setGame(Game g) {
		game = g;
	}
	
	/**
	 * 统计包含的记录项
	 * @param recordId
	 * @return int
	 */
	public final int countRecords(int recordId) {
		// Parses record recordId as a record table and returns how many scripts it holds flags
		// for; an empty table gives 0.
		RecordStoreWrapper record = new RecordStoreWrapper("fantasy_script_rms");
		DataReader reader = new DataReader(record.getRecord(recordId));
		ObjectList records = readRecords(reader);
		int count = records.size();
		reader.release();
		record.close();
		return count;
	}

	/**
	 * 加载剧本, 同时保存当前剧本内容
	 * @param path
	 */
	public final void loadScript(String path) {
		// Clears all state of the previous script; any scene change left pending from it is
		// dropped.
		waiting = false;
		waitTarget = null;
		events = new ObjectList();
		globals = new ObjectList();
		processing = false;
		
		// The entry name is the part of path after its last '/', so callers may pass a full path.
		ResourceLoader loader = new ResourceLoader("/event/event.wp");
		DataReader reader = new DataReader(
			loader.readResource(path.substring(
				path.lastIndexOf('/') + 1)));
		// Layout per event: short id, byte mode, then four jagged tables whose row and column
		// counts are single bytes; each operand blob is a short length followed by that many
		// bytes.
		int eventCount = reader.readShort();
		for (int i = 0;i < eventCount;i++) {
			EventRecord ev = new EventRecord();
			ev.id = (short)reader.readShort();
			ev.mode = (byte)reader.readByte();
			// Same shape as conditionKinds; a 1 at [row][col] inverts that condition's result.
			ev.negate = 
				new byte
				[reader.readByte()]
				[];
			for (int row = 0;row < ev.negate.length;row++) {
				ev.negate[row] = 
					new byte
					[reader.readByte()];
				for (int col = 0;col < ev.negate[row].length;col++) {
					ev.negate[row][col] = (byte)reader.readByte();
				}
			}
			ev.conditionKinds = 
				new byte
				[reader.readByte()]
				[];
			for (int row = 0;row < ev.conditionKinds.length;row++) {
				ev.conditionKinds[row] = 
					new byte
					[reader.readByte()];
				for (int col = 0;col < ev.conditionKinds[row].length;col++) {
					ev.conditionKinds[row][col] = (byte)reader.readByte();
				}
			}
			// One byte blob per condition, read later with a fresh DataReader so each condition
			// parses its own fields from offset 0.
			ev.operands = 
				new byte
				[reader.readByte()]
					[][];
			for (int row = 0;row < ev.operands.length;row++) {
				ev.operands[row] = 
					new byte
					[reader.readByte()]
					[];
				for (int col = 0;col < ev.operands[row].length;col++) {
					ev.operands[row][col] = 
						new byte
						[(int)reader.readShort()];
					reader.readFully(ev.operands[row][col]);
				}
			}
			// Action row k belongs to condition row k: whichever condition row fires selects the
			// action row that runs.
			ev.actionKinds = 
				new byte
				[reader.readByte()]
				[];
			for (int row = 0;row < ev.actionKinds.length;row++) {
				ev.actionKinds[row] = 
					new byte
					[reader.readByte()];
				for (int col = 0;col < ev.actionKinds[row].length;col++) {
					ev.actionKinds[row][col] = (byte)reader.readByte();
				}
			}
			ev.actionOperands = 
				new byte
				[reader.readByte()]
					[][];
			for (int row = 0;row < ev.actionOperands.length;row++) {
				ev.actionOperands[row] = 
					new byte
					[reader.readByte()]
					[];
				for (int col = 0;col < ev.actionOperands[row].length;col++) {
					ev.actionOperands[row][col] = 
						new byte
						[(int)reader.readShort()];
					reader.readFully(ev.actionOperands[row][col]);
				}
			}
			// Status table shaped like actionKinds, starting all at 0 so every action begins
			// unvisited.
			ev.actionStatus = new byte[ev.actionKinds.length][];
			for (int row = 0;row < ev.actionStatus.length;row++) {
				ev.actionStatus[row] = new byte[ev.actionKinds[row].length];
			}
			events.add(ev);
		}
		// Before switching scripts, stores the old script's one-shot flags in the working record,
		// replacing any earlier entry with the same name.
		if (currentScript != null) {
			ScriptInterpreter intr = this;
			RecordStoreWrapper record = new RecordStoreWrapper("fantasy_script_rms");
			ByteWriter writer = new ByteWriter();
			DataReader reader2 = new DataReader(
				record.getRecord(intr.slot));
			ObjectList records = intr.readRecords(reader2);
			int i = 0;
			while (i < records.size()) {
				if (((SpriteData)records.get(i)).name.equals(
					intr.currentScript.name)) {
					records.removeUnordered(i);
					break;
				}
				i++;
			}
			// Only mode-1 events go into the saved entry; see buildSavedRecord.
			records.add(intr.buildSavedRecord());
			intr.writeRecords(writer, records);
			record.setRecord(writer.toByteArray(), intr.slot);
			reader2.release();
			writer.release();
			record.close();
		}
		// Record key is the bare file name, e.g. "/event/town.ev" becomes "town" when an extension
		// is set.
		path = trimName(
			path.substring(
				path.lastIndexOf('/') + 1));
		// Search order is the working record, then the last save, then a fresh table with every
		// flag at 0.
		currentScript = findRecord(slot, path);
		if (currentScript == null) {
			if (backupSlot != 0) {
				currentScript = 
					findRecord(backupSlot, path);
			}
			if (currentScript == null) {
				short[] entries = 
					new short
					[events.size()];
				byte[] modes = 
					new byte
					[entries.length];
				for (int j = 0;j < entries.length;j++) {
					EventRecord ev = (EventRecord)events.get(j);
					entries[j] = ev.id;
					modes[j] = ev.mode;
				}
				currentScript = new SpriteData();
				currentScript.name = path;
				currentScript.indices = entries;
				currentScript.colors = modes;
				currentScript.alphas = new byte[entries.length];
			}
		}
		// Rebuilds the flag table in the order of the freshly parsed events, copying flags by id.
		// Example: stored indices {5,9} with alphas {2,0} and events with ids {5,7} give alphas
		// {2,0}, because id 5 keeps 2 and id 7 is new.
		ScriptInterpreter owner = this;
		short[] newEntries = 
			new short
			[owner.events.size()];
		byte[] newModes = 
			new byte
			[newEntries.length];
		byte[] statuses = new byte[newEntries.length];
		int pos = 0;
		while (pos < owner.events.size()) {
			EventRecord ev = 
				(EventRecord)owner.events.get(pos);
			newEntries[pos] = ev.id;
			newModes[pos] = ev.mode;
			int j;
			for (j = 0;j < owner.currentScript.indices.length;j++) {
				if (owner.currentScript.indices[j] != ev.id) {
					continue;
				}
				statuses[pos] = owner.currentScript.alphas[j];
				break;
			}
			// The search ran off the end, so this id had no stored flag and starts unfired.
			if (j == owner.currentScript.indices.length) {
				statuses[pos] = 0;
			}
			pos++;
		}
		owner.currentScript.indices = newEntries;
		owner.currentScript.colors = newModes;
		owner.currentScript.alphas = statuses;

		// Collects the flags of other scripts named by condition kind 1, so hasGlobalValue can
		// answer without touching the store during play.
		ScriptInterpreter intr = this;
		RecordStoreWrapper record = new RecordStoreWrapper("fantasy_script_rms");
		DataReader reader2 = new DataReader(
			record.getRecord(intr.slot));
		ObjectList records = intr.readRecords(reader2);
		ObjectList backupRecords = new ObjectList();
		// The save record is parsed once here and used only when the working record gives 0 for a
		// lookup.
		if (intr.backupSlot != 0) {
			reader2.release();
			reader2 = new DataReader(
				record.getRecord(intr.backupSlot));
			backupRecords = intr.readRecords(reader2);
		}
		for (int evIdx = 0;evIdx < intr.events.size();evIdx++) {
			EventRecord ev = 
				(EventRecord)intr.events.get(evIdx);
			for (int row = 0;row < ev.conditionKinds.length;row++) {
				for (int col = 0;col < ev.conditionKinds[row].length;col++) {
					int v = 0;
					// Only kind 1 carries a script name; its operand is a string name followed by
					// a short event id.
					if (ev.conditionKinds[row][col] != 1) {
						continue;
					}
					reader2.release();
					reader2 = new DataReader(
						ev.operands[row][col]);
					String recName = 
						intr.trimName(
							RecordStoreWrapper.readString(reader2));
					int rv = reader2.readShort();
					v = intr.lookupRecordValue(records, recName, rv);
					if (v == 0 
						&& intr.backupSlot != 0) {
						v = intr.lookupRecordValue(backupRecords, recName, rv);
					}
					// Zero flags are never stored, so a missing entry and an unfired event look
					// the same to hasGlobalValue.
					if (v == 0) {
						continue;
					}
					SpriteData record2 = null;
					int j;
					for (j = 0;j < intr.globals.size();j++) {
						record2 = (SpriteData)intr.globals.get(j);
						if (!record2.name.equals(recName)) {
							continue;
						}
						break;
					}
					// First reference to this script creates its entry. Example: ("cave", 4) with
					// stored flag 2 gives indices {4}, alphas {2}; a later ("cave", 6) with flag 1
					// grows them to {4,6} and {2,1}.
					if (j == intr.globals.size()) {
						record2 = new SpriteData();
						record2.name = recName;
						record2.indices = new short[1];
						record2.indices[0] = (short)rv;
						record2.alphas = new byte[1];
						record2.alphas[0] = (byte)v;
						intr.globals.add(record2);
					} else {
						for (j = 0;j < record2.indices.length;j++) {
							if (record2.indices[j] == rv) {
								break;
							}
						}
						// This id is already recorded for the script, so the duplicate reference
						// adds nothing.
						if (j != record2.indices.length) {
							continue;
						}
						short[] indices = record2.indices;
						record2.indices = new short[indices.length + 1];
						System.arraycopy(indices, 0, 
							record2.indices, 0, indices.length);
						record2.indices[record2.indices.length - 1] = 
							(short)rv;
						byte[] alphas = record2.alphas;
						record2.alphas = new byte[alphas.length + 1];
						System.arraycopy(alphas, 0, 
							record2.alphas, 0, alphas.length);
						record2.alphas[record2.alphas.length - 1] = 
							(byte)v;
					}
				}
			}
		}
		reader2.release();
		record.close();

		ScriptInterpreter self = this;
		// Mode-1 events that already fired are one-shot and are dropped; idx-- offsets the removal
		// so the loop does not skip an element.
		for (int idx = 0;idx < self.events.size();idx++) {
			EventRecord ev = 
				(EventRecord)self.events.get(idx);
			if (ev.mode == 1) {
				int j = self.findEventIndex(ev.id);
				if (self.getFlag(j, (byte)0) != 0) {
					self.events.removeUnordered(idx);
					idx--;
				}
			}
		}

		// Mode-0 events are taken out of the live list and run to completion now, before any tick.
		ScriptInterpreter runner = this;
		ObjectList pendingEvents = new ObjectList();
		for (int i = 0;i < runner.events.size();i++) {
			if (((EventRecord)runner.events.get(i)).mode == 0) {
				pendingEvents.add(runner.events.get(i));
				runner.events.removeUnordered(i);
				i--;
			}
		}
		int len = pendingEvents.size();
		// Runs at most as many passes as there were such events, since one event's actions can
		// make another's conditions true. Example: three events need at most three passes, and the
		// loop stops early once the list is empty.
		for (int i = 0;i != len && pendingEvents.size() != 0;i++) {
			for (int j = 0;j < pendingEvents.size();j++) {
				EventRecord current = 
					(EventRecord)pendingEvents.get(j);
				outer:
				for (int k = 0;k < current.conditionKinds.length;k++) {
					// The first condition row that holds wins; later rows are not tried for this
					// event.
					if (runner.checkConditions(current, k)) {
						runner.runActions(current, k);
						// Runs every unfinished action on each call instead of one per tick,
						// repeating until all report done.
						while (!isComplete(current, k)) {
							runner.executeActions(current, k, false);
							// A scene change aborts the load at once; events not yet run keep the
							// flags already set.
							if (runner.waiting) {
								runner.game.enterScene(runner.waitTarget);
								reader.release();
								return;
							}
						}
						int eventIdx = runner.findEventIndex(current.id);
						// Records row k as taken, e.g. row 0 stores 1.
						runner.setFlag(eventIdx, (byte)0, (byte)(k + 1));
						pendingEvents.removeUnordered(j);
						j--;
						break outer;
					}
				}
			}
		}
		// Events whose conditions never held in any pass are marked unfired.
		for (int i = 0;i < pendingEvents.size();i++) {
			EventRecord current = 
				(EventRecord)pendingEvents.get(i);
			int eventIdx = runner.findEventIndex(current.id);
			runner.setFlag(eventIdx, (byte)0, (byte)0);
		}
		reader.release();
	}

	/**
	 * 脚本解释
	 */
	public final void tick() {
		// Skips this call while the counter is negative; otherwise it is reset and the tick runs.
		if (reentryCount++ < 0) {
			return;
		}
		reentryCount = 0;
		processing = true;
		// At most one event fires or advances per tick, because each branch that does work leaves
		// the whole loop.
		outer:
		for (int i = 0;i < events.size();i++) {
			EventRecord current = 
				(EventRecord)events.get(i);
			currentEvent = current.id;
			currentValue = current.step + 1;
			switch (current.state) {
				// Waiting event: fire the first condition row that holds and start its actions.
				case 0: {
					int j = 0;
					while (j < current.conditionKinds.length) {
						if (checkConditions(current, j)) {
							current.state = 1;
							current.step = (byte)j;
							runActions(current, (int)current.step);
							// Moving the event to the front makes later ticks visit it first, so
							// it runs until it is complete.
							if (i != 0) {
								events.swapWithFirst(0, i);
							}
							break outer;
						}
						j++;
					}
					break;
				}
				// Running event: finish it if every action is done, otherwise advance it.
				case 1: {
					int eventIdx = findEventIndex(currentEvent);
					if (isComplete(current, (int)current.step)) {
						setFlag(eventIdx, (byte)0, 
							(byte)(current.step + 1));
						// Modes 1 and 3 leave the live list once finished; mode 2 goes back to
						// waiting with its action statuses cleared, so it can fire again.
						switch (current.mode) {
							case 1: case 3: {
								events.removeUnordered(i);
								break;
							}
							case 2: {
								current.state = 0;
								byte s = current.step;
								EventRecord ev = current;
								int k = 0;
								while (k < ev.actionStatus[s].length) {
									ev.actionStatus[s][k] = 0;
									k++;
								}
								break;
							}
						}
						break outer;
					}
					// With oneStep true this advances at most one unfinished action per tick. Actions
					// therefore run in order, and an action still waiting on the game holds back
					// the ones after it.
					executeActions(current, 
						(int)current.step, true);
					break outer;
				}
			}
		}
		processing = false;
		// A scene change requested during the tick drops all live events before entering the new
		// scene.
		if (waiting) {
			events.clear();
			waiting = false;
			game.enterScene(waitTarget);
		}
	}

	/**
	 * 比较事件值
	 * @param id
	 * @param value
	 * @return boolean
	 */
	public final boolean matchesValue(int id, int value) {
		// Value 0 asks whether the event fired by any row; any other value asks for that exact
		// row. Example: with flag 2, values 2 and 0 match, and value 1 does not.
		if (value == 0) {
			int s = getFlag(findEventIndex(id), (byte)0);
			if (s != 0) {
				return true;
			}
			return false;
		}
		if (getFlag(findEventIndex(id), (byte)0) == value) {
			return true;
		}
		return false;
	}

	/**
	 * 是否包含变量值
	 * @param name
	 * @param id
	 * @param value
	 * @return boolean
	 */
	public final boolean hasGlobalValue(String name, int id, int value) {
		// Same rules as matchesValue, applied to another script's flags collected in globals.
		name = trimName(name);
		for (int i = 0;i < globals.size();i++) {
			SpriteData save = (SpriteData)globals.get(i);
			if (save.name.equals(name)) {
				for (int j = 0;j < save.indices.length;j++) {
					if (save.indices[j] == id) {
						if (value == 0) {
							if (save.alphas[j] != 0) {
								return true;
							}
							return false;
						}
						if (save.alphas[j] == value) {
							return true;
						}
						return false;
					}
				}
				// The script is known but this id is not, which counts as not fired.
				return false;
			}
		}
		return false;
	}

	/**
	 * 设置标记
	 * @param i
	 * @param v
	 * @param f
	 */
	private void setFlag(int i, byte v, byte f) {
		// i is a position in alphas as returned by findEventIndex, not an event id; v is not used.
		currentScript.alphas[i] = f;
	}

	/**
	 * 获取标记
	 * @param id
	 * @param v
	 * @return byte
	 */
	private byte getFlag(int id, byte v) {
		// id is a position in alphas, not an event id; v is not used.
		return currentScript.alphas[id];
	}

	/**
	 * 构建保存数据
	 * @return SpriteData
	 */
	private SpriteData buildSavedRecord() {
		// Keeps only mode-1 entries. Example: colors {0,1,1}, indices {3,4,5}, alphas {0,2,0} give
		// indices {4,5} and alphas {2,0}.
		short[] indices = new short[currentScript.indices.length];
		byte[] alphas = new byte[currentScript.alphas.length];
		int count = 0;
		for (int i = 0;i < currentScript.colors.length;i++) {
			if (currentScript.colors[i] == 1) {
				indices[count] = currentScript.indices[i];
				alphas[count] = currentScript.alphas[i];
				count++;
			}
		}
		SpriteData record = new SpriteData();
		record.name = currentScript.name;
		record.indices = new short[count];
		System.arraycopy(indices, 0, 
			record.indices, 0, count);
		record.alphas = new byte[count];
		System.arraycopy(alphas, 0, 
			record.alphas, 0, count);
		return record;
	}

	/**
	 * 查找事件索引
	 * @param id
	 * @return int
	 */
	private int findEventIndex(int id) {
		// Searches the indices of whatever table currentScript holds at the moment;
		// lookupRecordValue relies on this by swapping the table.
		return RecordStoreWrapper.binarySearch(currentScript.indices, id);
	}

	/**
	 * 检测存储空间
	 * @param chgId
	 */
	private static void initStore(int chgId) {
		// Each record starts as two zero bytes, which readRecords reads as a table with zero
		// entries.
		RecordStoreWrapper record = new RecordStoreWrapper("fantasy_script_rms");
		byte[] dat = null;
		int count = record.getNumRecords();
		// An empty store gets chgId blank records. When the count equals chgId, record chgId is
		// blanked instead; with any other count the store is left unchanged.
		if (count == 0) {
			dat = new byte[2];
			for (int i = 0; i < chgId; i++) {
				record.addRecord(dat);
			}
		} else if (count == chgId) {
			dat = new byte[2];
			record.setRecord(dat, chgId);
		}
		record.close();
	}
	
	/**
	 * 读取记录数据
	 * @param index		指定记录索引
	 * @param name		文件名称
	 * @return SpriteData
	 */
	private SpriteData findRecord(int index, String name) {
		// current is left on the last entry visited, so hasFile tells a match apart from running
		// off the end.
		SpriteData current = null;
		boolean hasFile = false;
		RecordStoreWrapper record = new RecordStoreWrapper("fantasy_script_rms");
		DataReader reader = new DataReader(
			record.getRecord(index));
		ObjectList records = readRecords(reader);
		for (int i = 0;i < records.size();i++) {
			current = (SpriteData)records.get(i);
			if (current.name.equals(name)) {
				hasFile = true;
				break;
			}
		}
		reader.release();
		record.close();
		if (hasFile) {
			return current;
		}
		return null;
	}

	/**
	 * 保存游戏
	 * @param i
	 */
	public final void saveGame(int i) {
		// During a tick, the event in progress is briefly marked with its pending row, so the save
		// counts it as fired.
		if (processing) {
			setFlag(findEventIndex(currentEvent), (byte)0, (byte)currentValue);
		}
		boolean wasSaved = false;
		int j = 0;
		SpriteData current = null;
		SpriteData saved = null;
		RecordStoreWrapper record = new RecordStoreWrapper("fantasy_script_rms");
		ObjectList records = null;
		ObjectList records2 = null;
		DataReader reader = null;
		// Merge base is the previous save, or nothing if none was chosen.
		if (backupSlot != 0) {
			reader = new DataReader(
				record.getRecord(backupSlot));
			records2 = readRecords(reader);
		} else {
			records2 = new ObjectList();
		}
		if (reader != null) {
			reader.release();
		}
		reader = new DataReader(
			record.getRecord(slot));
		records = readRecords(reader);
		// The current script is appended after the working entries, so its flags win when names
		// clash.
		if (currentScript != null) {
			records.add(buildSavedRecord());
		}
		// Each newer entry replaces an older entry of the same name in the merged list, or is
		// added if the name is new.
		for (int k = 0;k < records.size();k++) {
			current = (SpriteData)records.get(k);
			wasSaved = false;
			for (j = 0;j < records2.size();j++) {
				saved = (SpriteData)records2.get(j);
				if (!current.name.equals(saved.name)) {
					continue;
				}
				records2.set(current, j);
				wasSaved = true;
				break;
			}
			if (!wasSaved) {
				records2.add(current);
			}
		}
		ByteWriter writer = new ByteWriter();
		writeRecords(writer, records2);
		// Writes the merged table to save record i and blanks the working record, whose data now
		// lives in i.
		record.setRecord(writer.toByteArray(), i);
		record.setRecord(new byte[2], slot);
		// From now on, lookups fall back to the save just written.
		backupSlot = i;
		if (processing) {
			// Undoes the temporary mark, so the event still counts as unfired in memory.
			setFlag(findEventIndex(currentEvent), (byte)0, (byte)0);
		}
		reader.release();
		writer.release();
		record.close();
	}

	/**
	 * 查表检索事件记录
	 * @param records	事件记录表
	 * @param recName	指定事件名称
	 * @param eventId	事件编号
	 * @return byte		返回脚本解释执行状态
	 */
	private byte lookupRecordValue(ObjectList records, String recName, int eventId) {
		// Returns 0 when no entry has this name; the swap of currentScript lets getFlag and
		// findEventIndex read the other table.
		byte s = 0;
		SpriteData tmp = currentScript;
		int k;
		for (k = 0;k < records.size();k++) {
			SpriteData record = (SpriteData)records.get(k);
			if (record.name.equals(recName)) {
				currentScript = record;
				break;
			}
		}
		if (k != records.size()) {
			s = getFlag(findEventIndex(eventId), (byte)0);
		}
		// Restored on both paths, so the caller's table is never left swapped.
		currentScript = tmp;
		return s;
	}

	/**
	 * 读取记录表
	 * @param reader
	 * @return ObjectList
	 */
	private ObjectList readRecords(DataReader reader) {
		ObjectList records = new ObjectList();
		// Table layout: short count; per entry a UTF name, a short n, n short ids, then n flag
		// bytes. writeRecords writes the same layout.
		short size = reader.readShort();
		for (int i = 0; i < size; i++) {
			SpriteData record = new SpriteData();
			record.name = reader.readUTF();
			record.indices = new short[reader.readShort()];
			for (int j = 0; j < record.indices.length; j++) {
				record.indices[j] = (short) reader.readShort();
			}
			record.alphas = new byte[record.indices.length];
			reader.readFully(record.alphas);
			records.add(record);
		}
		return records;
	}

	/**
	 * 写出记录信息
	 * @param record	字节输出流
	 * @param actors	记录表
	 */
	private void writeRecords(ByteWriter record, ObjectList actors) {
		record.writeShort(actors.size());
		for (int i = 0; i < actors.size(); i++) {
			SpriteData actor = (SpriteData)actors.get(i);
			record.writeUtf(actor.name);
			record.writeShort(actor.indices.length);
			for (int j = 0; j < actor.indices.length; j++) {
				record.writeShort(actor.indices[j]);
			}
			record.writeBytes(actor.alphas);
		}
	}

	/**
	 * 设置备份
	 * @param i		备份编号
	 */
	public final void setBackupSlot(int i) {
		// Choosing a save blanks the working record when the store has exactly slot records (see
		// initStore).
		backupSlot = i;
		initStore(slot);
		// Clearing currentScript stops the next loadScript from saving the old script's flags into
		// the working record.
		currentScript = null;
	}

	/**
	 * 检测条件类型
	 * @param ev
	 * @param i
	 * @return boolean
	 */
	private boolean checkConditions(EventRecord ev, int i) {
		// Conditions in row i are ANDed after negation, and the loop stops at the first that
		// fails.
		boolean holds = true;
		boolean met = true;
		for (int j = 0;j < ev.conditionKinds[i].length;j++) {
			DataReader reader = 
				new DataReader(
					ev.operands[i][j]);
			switch (ev.conditionKinds[i][j]) {
				// Each case must read exactly the fields of its operand blob, in order. Kinds 3,
				// 5, 7, 9, 10 and 11 read their fields and report false before negation.
				default:
					break;
				case 0:
					met = 
						game.checkProgress(
							reader.readShort(), 
							reader.readShort());
					break;
				case 1:
					met = 
						game.checkProgress(
							RecordStoreWrapper.readString(reader), 
							reader.readShort(), 
							reader.readShort());
					break;
				case 2:
					met = 
						game.isTouching(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
					break;
				case 3:
					reader.readShort();
					reader.readShort();
					met = false;
					break;
				case 4:
					met = 
						game.isSelected(reader.readShort());
					break;
				case 5:
					// The stored argument outlives this call; runActions reads it for kind 15, and
					// action kinds 10 and 38 also write it.
					ev.argument = reader.readShort();
					reader.readShort();
					met = false;
					break;
				case 6:
					met = 
						game.isPreviousScene(RecordStoreWrapper.readString(reader));
					break;
				case 7:
					reader.readShort();
					reader.readShort();
					reader.readShort();
					met = false;
					break;
				case 8:
					met = 
						game.hasGoalState(
							reader.readShort(), 
							reader.readShort());
					break;
				case 9:
					reader.readShort();
					reader.readShort();
					met = false;
					break;
				case 10: {
					ev.argument = reader.readShort();
					reader.readShort();
					met = false;
					break;
				}
				case 11: {
					reader.readShort();
					met = false;
					break;
				}
				case 12:
					reader.readShort();
					met = 
						game.isMode(reader.readShort());
					break;
				case 13:
					met = 
						game.chance(reader.readShort());
					break;
				case 14:
					met = 
						game.isBlocked();
					break;
				case 15:
					ev.argument = reader.readShort();
					met = 
						game.goalDone(ev.argument);
					break;
				case 16:
					met = 
						game.hasSceneryState(
							reader.readShort(), 
							reader.readShort());
					break;
				case 17:
					met = 
						game.isSwitchState(
							reader.readShort(), 
							reader.readShort());
					break;
				case 18:
					met = 
						game.checkTouch(reader.readShort());
					break;
				case 19:
					met = 
						game.hasGold(reader.readShort());
					break;
				case 20:
					met = 
						game.isAtEnd();
					break;
				case 21:
					met = 
						game.keyFired(reader.readShort());
					break;
				case 22:
					met = 
						game.otherKeyPressed(reader.readShort());
					break;
			}
			reader.release();
			// Only the value 1 inverts; any other value leaves the result as it is.
			switch (ev.negate[i][j]) {
				case 1: {
					met = !met;
				}
			}
			holds = holds && met;
			if (!holds) {
				break;
			}
		}
		return holds;
	}

	/**
	 * 运行处理脚本
	 * @param ev
	 * @param i
	 */
	private void runActions(EventRecord ev, int i) {
		// Runs after a row fires and clears the game triggers behind its non-negated kind 4, 14
		// and 15 conditions, so they do not fire again at once.
		for (int j = 0;j < ev.conditionKinds[i].length;j++) {
			if (ev.negate[i][j] == 1) {
				continue;
			}
			switch (ev.conditionKinds[i][j]) {
				case 4: {
					game.clearSelection();
					break;
				}
				case 14: {
					game.clearWaiting();
					break;
				}
				case 15: {
					// Uses the goal id stored by kind 15 during the last checkConditions call for
					// this event.
					game.clearGoal(ev.argument);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * 是否执行完成
	 * @param ev
	 * @param i
	 * @return boolean
	 */
	private static boolean isComplete(EventRecord ev, int i) {
		// An action row with no actions counts as complete at once.
		for (int j = 0;j < ev.actionStatus[i].length;j++) {
			if (ev.actionStatus[i][j] != 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 执行处理动作
	 * @param ev
	 * @param i
	 * @param oneStep
	 */
	private void executeActions(EventRecord ev, int i, boolean oneStep) {
		// Status 2 actions are skipped. A status 0 action reads its operands and starts. Status 1
		// actions read no operands and only poll the game, if their kind has a wait.
		for (int j = 0;j < ev.actionKinds[i].length;j++) {
			if (ev.actionStatus[i][j] == 2) {
				continue;
			}
			boolean done = false;
			boolean firstVisit = ev.actionStatus[i][j] == 0;
			DataReader reader = 
				new DataReader(
					ev.actionOperands[i][j]);
			switch (ev.actionKinds[i][j]) {
				default:
					break;
				case 0:
					if (firstVisit) {
						// If this happens inside a tick, the event is marked fired before the
						// scene change, so it does not run again after reloading.
						if (processing) {
							setFlag(findEventIndex(currentEvent), 
								(byte)0, (byte)currentValue);
						}
						waiting = true;
						waitTarget = 
							RecordStoreWrapper.readString(reader);
						done = true;
					}
					break;
				case 1:
					if (firstVisit) {
						game.showDialog(
							RecordStoreWrapper.readString(reader), 
							RecordStoreWrapper.readString(reader), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 2:
					if (firstVisit) {
						game.addActor(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							RecordStoreWrapper.readString(reader), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 3:
					if (firstVisit) {
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						reader.readShort();
						done = true;
					}
					break;
				case 4:
					if (firstVisit) {
						short tableId = reader.readShort();
						// 空表以 null 传递
						int[][][] table = new int[reader.readByte()][][];
						if (table.length == 0) {
							table = null;
						} else {
							for (int t = 0;t < table.length;t++) {
								table[t] = new int[reader.readByte()][];
								for (int r = 0;r < table[t].length;r++) {
									table[t][r] = new int[reader.readByte()];
									for (int c = 0;c < table[t][r].length;c++) {
										table[t][r][c] = reader.readShort();
									}
								}
							}
						}
						game.setAnimFrames(tableId, table);
						done = true;
					}
					break;
				// Starts a story on the first visit, then stays unfinished until updateStory
				// reports true.
				case 5:
					if (firstVisit) {
						game.startStory(
							RecordStoreWrapper.readString(reader));
					} else if (game.updateStory()) {
						done = true;
					}
					break;
				case 6:
					if (firstVisit) {
						game.setFrameOf(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 7:
					if (firstVisit) {
						game.setText(RecordStoreWrapper.readString(reader));
						done = true;
					}
					break;
				case 9:
					if (firstVisit) {
						reader.readShort();
						RecordStoreWrapper.readString(reader);
						reader.readShort();
						done = true;
					}
					break;
				case 10:
					if (firstVisit) {
						ev.argument = reader.readShort();
						done = true;
						// Reads a list of shorts that is not used after reading; the action is
						// already done.
						int len = reader.readByte();
						int[] dat = new int[len];
						if (dat.length == 0) {
							break;
						}
						for (int j2 = 0;j2 < dat.length;j2++) {
							dat[j2] = reader.readShort();
						}
					}
					break;
				case 11:
					if (firstVisit) {
						game.removeById(
							reader.readShort());
						done = true;
					}
					break;
				case 12:
					if (firstVisit) {
						game.addUnit(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 13:
					if (firstVisit) {
						game.resume();
						done = true;
					}
					break;
				case 14:
					if (firstVisit) {
						game.spawnIfFree(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 15:
					if (firstVisit) {
						game.moveActor(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 16:
					// Waiting action: sends the tile data, then finishes once notInMenu returns
					// true.
					if (firstVisit) {
						game.setTileData(
							RecordStoreWrapper.readIntMatrix(
								reader));
					} else if (game.notInMenu()) {
						done = true;
					}
					break;
				case 17:
					if (firstVisit) {
						game.setGoalState(
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 18:
					if (firstVisit) {
						game.setActorPos(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 19:
					if (firstVisit) {
						game.setPortrait(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 20:
					if (firstVisit) {
						game.addGoal(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 21:
					if (firstVisit) {
						game.startWait(
							reader.readShort());
						done = true;
					}
					break;
				case 22:
					if (firstVisit) {
						reader.readShort();
						done = true;
					}
					break;
				case 23:
					if (firstVisit) {
						short layerId = reader.readShort();
						short layerKey = reader.readShort();
						// 第三个参数不使用
						reader.readShort();
						game.showMessage(
							layerId, 
							layerKey, 
							reader.readShort());
						done = true;
					}
					break;
				case 24:
					if (firstVisit) {
						reader.readShort();
						game.removeGoal(
							reader.readShort());
						done = true;
					}
					break;
				// Starts a timer on the first visit and completes on a later visit when tickTimer
				// returns true.
				case 25:
					if (firstVisit) {
						game.startTimer(
							reader.readShort(), 
							reader.readShort());
						break;
					}
					if (game.tickTimer()) {
						done = true;
					}
					break;
				case 26:
					if (firstVisit) {
						String[] names = new String[reader.readByte()];
						// An empty name list is passed on as null.
						if (names.length == 0) {
							game.startRandomStory(null);
							break;
						}
						for (int j2 = 0;j2 < names.length;j2++) {
							names[j2] = reader.readUTF();
						}
						game.startRandomStory(names);
						break;
					}
					if (game.updateStory()) {
						done = true;
					}
					break;
				case 27:
					if (firstVisit) {
						game.setOption(
							reader.readShort());
						done = true;
					}
					break;
				case 28:
					if (firstVisit) {
						game.setDarkMode(
							reader.readShort());
						done = true;
					}
					break;
				case 29:
					if (firstVisit) {
						game.setChapter(
							reader.readShort());
						done = true;
					}
					break;
				// Kind 30 skips one short and then falls through into kind 37, which reads the
				// next short as the mode.
				case 30:
					if (firstVisit) {
						reader.readShort();
					}
				case 37:
					if (firstVisit) {
						game.setMode(
							reader.readShort());
					} else if (game.modeChangeDone()) {
						done = true;
					}
					break;
				case 31:
					if (firstVisit) {
						game.playEffect(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 32:
					if (firstVisit) {
						game.addItem(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 33:
					if (firstVisit) {
						game.addScenery(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 34:
					if (firstVisit) {
						game.addSwitch(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 35:
					if (firstVisit) {
						game.addMonster(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				case 36:
					if (firstVisit) {
						game.addAnimatedMonster(
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort(), 
							reader.readShort());
						done = true;
					}
					break;
				// Sets a switch and waits until that switch reads as off; the id is kept in
				// ev.argument for later visits.
				case 38:
					if (firstVisit) {
						ev.argument = reader.readShort();
						game.setSwitchState(
							ev.argument, 
							reader.readShort());
					} else if (game.isSwitchOff(ev.argument)) {
						done = true;
					}
					break;
				case 39:
					if (firstVisit) {
						game.showHistory(
							reader.readShort());
						done = true;
					}
					break;
				case 40:
					if (firstVisit) {
						game.setRain(
							reader.readShort());
						done = true;
					}
					break;
				case 41:
					if (firstVisit) {
						game.openMenu();
						done = true;
					}
					break;
				case 42:
					if (firstVisit) {
						game.setStars(
							reader.readShort());
						done = true;
					}
					break;
				case 43:
					if (firstVisit) {
						game.follow(
							reader.readShort());
						done = true;
					}
					break;
				case 44:
					if (firstVisit) {
						game.increaseCount(reader.readInt());
						done = true;
					}
					break;
				case 45:
					if (firstVisit) {
						game.clearPendingValue();
						done = true;
					}
					break;
				case 46:
					if (firstVisit) {
						game.lockInput();
						done = true;
					}
					break;
				case 47:
					if (firstVisit) {
						game.unlockInput();
						done = true;
					}
					break;
				case 48:
					if (firstVisit) {
						game.clearStoryDone();
						done = true;
					}
					break;
				case 49:
					if (firstVisit) {
						game.resetProgress(
							reader.readShort());
						done = true;
					}
					break;
				case 50:
					if (firstVisit) {
						game.setVisible(
							reader.readShort());
						done = true;
					}
					break;
			}
			reader.release();
			// An action that did not finish on its first visit becomes status 1, so later visits
			// poll it without reading operands again.
			if (done) {
				ev.actionStatus[i][j] = 2;
			} else if (firstVisit) {
				ev.actionStatus[i][j] = 1;
			}
			// With oneStep, returns after the first action that was not already done, finished or
			// not.
			if (oneStep) {
				return;
			}
		}
	}

	/**
	 * 获取文件名称
	 * @param name
	 * @return String
	 */
	private String trimName(String name) {
		// When an extension is set, the name must contain '.', since the cut is made at its last
		// one.
		if (scriptExtension != null) {
			return name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

}
