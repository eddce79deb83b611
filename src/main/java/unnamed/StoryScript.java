/*
 * Runs a scripted scene made of three node lists read from one packed story resource: an init
 * list, a start section and an end section. load fills the lists, executes the init nodes at once
 * and opens the start section. The caller then calls update repeatedly. update releases nodes in
 * list order once every id they wait for is marked complete, runs sequential nodes immediately
 * through execute, and polls concurrent nodes against the screen until they report done. When a
 * section drains, update opens the end section, and after that drops all references so isFinished
 * turns true.
 */
package unnamed;

import midlet.GameEngine;

/**
 * The class implements the story script system.
 */
public final class StoryScript {

	/**
	 * The sequencial block.
	 */
	private static final int TYPE_SEQUENCIAL = 0;
	
	/**
	 * The concurrent block.
	 */
	private static final int TYPE_CONCURRENT = 1;
       
	/**
	 * The timer behavior.
	 */
	private static final int FUNCTION_TIMER = 0;

	/**
	 * The image loading behavior.
	 */
	private static final int FUNCTION_IMAGE = 1;

	/**
	 * The collision cells setup behavior.
	 */
	private static final int FUNCTION_TILE_DATA = 2;
    
	/**
	 * The text box behavior.
	 */
	private static final int FUNCTION_TEXT = 3;
	
	/**
	 * The notice box behavior.
	 */
	private static final int FUNCTION_NOTICE = 4;
	
	/**
	 * The camera scroll behavior.
	 */
	private static final int FUNCTION_SCROLL = 5;
	
	/**
	 * The delay behavior.
	 */
	private static final int FUNCTION_DELAY = 6;

	/**
	 * The walk behavior.
	 */
	private static final int FUNCTION_WALK = 7;
	
	/**
	 * The portrait behavior.
	 */
	private static final int FUNCTION_PORTRAIT = 8;
	
	/**
	 * The switch turning behavior.
	 */
	private static final int FUNCTION_SWITCH = 9;
	
	/**
	 * The switch state behavior.
	 */
	private static final int FUNCTION_SWITCH_STATE = 10;
	
	/**
	 * The scene mode behavior.
	 */
	private static final int FUNCTION_SCENE_MODE = 11;
	
	/**
	 * The player action behavior.
	 */
	private static final int FUNCTION_PLAYER_ACTION = 12;
	
	/**
	 * The light column behavior.
	 */
	private static final int FUNCTION_LIGHT_COLUMN = 13;
	
	/**
	 * The light column end behavior.
	 */
	private static final int FUNCTION_LIGHT_COLUMN_END = 14;
	
	/**
	 * The map reload behavior.
	 */
	private static final int FUNCTION_RELOAD_MAP = 15;
	
	/**
	 * The orbit ring behavior.
	 */
	private static final int FUNCTION_ORBIT = 16;
	
	/**
	 * The camera follow behavior.
	 */
	private static final int FUNCTION_FOLLOW = 17;
	
	/**
	 * The hero name behavior.
	 */
	private static final int FUNCTION_HERO_NAME = 18;
	
	/**
	 * The script state is loading.
	 */
	private static final int LOADING = 1;
	
	/**
	 * The script state is loaded.
	 */
	private static final int LOADED = 2;
	
	/**
	 * The unloading state.
	 */
	private static final int UNLOADING = 3;
	
	/**
	 * The unloaded state.
	 */
	private static final int UNLOADED2 = 4;


	/**
	 * The flag for nodes that have completed.
	 */
	private static final int VISITED = 2;
	
	/**
	 * The flag for nodes that have started and wait for completion.
	 */
	private static final int PENDING = 1;
	
	/**
	 * The flag for nodes that have not started yet.
	 */
	private static final int UNABLE = 0;

    /**
     * Receiver of every command; it must be set through setScreen before load, because load
     * already runs init nodes against it.
     */
    private GameScreen screen;
    /**
     * Next timer id handed to a FUNCTION_TIMER node; it only grows and load does not reset it, so
     * timer ids stay distinct across scripts run by the same instance.
     */
    private int objectCount;
    
    /**
     * Holds LOADING, LOADED, UNLOADING or UNLOADED2; update uses it to decide what follows a
     * drained section.
     */
    private byte state;
    private ObjectList initList;
    private ObjectList startList;
    private ObjectList endList;
    /**
     * Section currently being released; slots before cursor have been set to null after dispatch.
     */
    private ObjectList activeList;
    /**
     * Concurrent nodes already released but not yet VISITED; finished ones are removed unordered,
     * so list order means nothing here.
     */
    private ObjectList pendingList;
    
    /**
     * Index in activeList of the next node to release.
     */
    private int cursor;
    /**
     * Node ids of the current section sorted ascending; a node's position here is its index into
     * flags.
     */
    private short[] ids;
    /**
     * Per-node progress (UNABLE, PENDING or VISITED) indexed through resolveId; a new array starts
     * all UNABLE.
     */
    private byte[] flags;
    
    public final void setScreen(GameScreen screen) {
        this.screen = screen;
    }
    
    /**
     * Acts only from LOADED: it switches straight to the end section, which replaces activeList
     * and pendingList, so unfinished start nodes are neither polled nor released any more. While
     * loading, unloading or finished it does nothing.
     */
    public final void resume() {
        if (state == LOADED) {
            state = UNLOADING;
            beginSection(endList);
        }
    }

    /**
	 * Loads the current fragment from resource.
	 * 
	 * @param resourceName the name of the fragment.
	 */
    public final void load(String resourceName) {
		// Fresh lists on every load; state stays LOADING until the init nodes have run, so resume
		// cannot act meanwhile.
		initList = new ObjectList();
		startList = new ObjectList();
		endList = new ObjectList();
		state = LOADING;

		ResourceLoader loader = new ResourceLoader("/story/story.wp");
		
        // Only the part of the name after the last '/' selects the entry, e.g. "story/intro"
        // selects "intro"; a name without '/' is used whole, because lastIndexOf gives -1 and
        // substring starts at 0.
        DataReader reader = new DataReader(loader.readResource(
                resourceName.substring(resourceName.lastIndexOf('/') + 1)));
        // The data holds three short-counted node lists in fixed order: init, then start, then
        // end.
        int count = reader.readShort();
        for (int i = 0; i < count; i++) {
            Sprite entry = new Sprite();
            readEntry(entry, reader);
            initList.add(entry);
        }
        count = reader.readShort();
        for (int i = 0; i < count; i++) {
            Sprite entry = new Sprite();
            readEntry(entry, reader);
            startList.add(entry);
        }
        count = reader.readShort();
        for (int i = 0; i < count; i++) {
            Sprite entry = new Sprite();
            readEntry(entry, reader);
            endList.add(entry);
        }
        reader.release();
        beginSection(startList);
        // Init nodes run synchronously through execute whatever their kind, take no part in
        // dependency tracking, and their slots are nulled afterwards.
        int count2 = initList.size();
        for (int i = 0; i < count2; i++) {
            Sprite entry = (Sprite) initList.get(i);
			execute(entry);
            initList.set(null, i);
        }
        state = LOADED;
    }
    
    /**
     * Loads a script node from reader.
     * 
     * @param entry the script node.
     * @param reader the data.
     */
    private static void readEntry(Sprite entry, DataReader reader) {
        // Node layout: id, kind (sequential or concurrent), function code, length-prefixed
        // argument bytes, one ignored short, then a byte-counted list of ids this node waits for.
        entry.frameIndex = reader.readShort();
        entry.kind = reader.readByte();
        entry.flags = reader.readByte();
        entry.data = new byte[reader.readShort()];
        reader.readFully(entry.data);
        // Read and discarded only to keep the reader aligned with the next field.
        reader.readShort();
        entry.offsets = new short[reader.readByte()];
        for (int i = 0; i < entry.offsets.length; i++) {
            entry.offsets[i] = reader.readShort();
        }
    }
    
    /**
     * Updates the current section.
     */
    public final void update() {
        // Releases nodes strictly in list order: the loop starts at cursor and stops at the first
        // node whose dependencies are not all VISITED, so later nodes wait even if their own
        // dependencies are met. i and cursor advance together.
        for (int i = cursor; i < activeList.size(); i++) {
            Sprite entry = (Sprite) activeList.get(i);
            int offset = resolveId(entry.frameIndex);
            boolean visited = true;
            // A node with no dependency list counts as ready at once.
            if (entry.offsets != null) {
                for (int j = 0; j < entry.offsets.length; j++) {
					int index = resolveId(entry.offsets[j]);
					if (!isMarked(index)) {
						visited = false;
						break;
					}    
                }
            }
            if (!visited) {
                break;
            }
            switch (entry.kind) {
				case TYPE_SEQUENCIAL: {
					// Sequential nodes finish inside this call, so marking them VISITED here lets
					// nodes that depend on them be released later in the same loop.
					execute(entry);
					flags[offset] = VISITED;
				} break;
            
				case TYPE_CONCURRENT: {
					// The node's flag stays UNABLE, so the loop below starts it during this same
					// call.
					pendingList.add(entry);
				} break;
            }
            activeList.set(null, i);
            cursor++;
        }
		/* asynchron execution */
        for (int i = 0; i < pendingList.size(); i++) {
            Sprite entry = (Sprite) pendingList.get(i);
            int offset = resolveId(entry.frameIndex);

            boolean visited = false;
			
            // Each pending node has two phases: while its flag is still UNABLE the function is
            // started with arguments read from its data; on later calls it only polls the screen
            // for completion.
            boolean active = (flags[offset] == UNABLE);
            DataReader reader = new DataReader(entry.data);
            switch (entry.flags) {
				case FUNCTION_TIMER: {
					if (active) {
						// Each timer takes the current objectCount as its id and keeps it in
						// entry.count for polling; starting from 0, the first two timers get ids 0
						// and 1.
						entry.count = objectCount;
						screen.startTimer(objectCount, reader.readShort());
						objectCount++;
					} else {
						visited = screen.timerDone(entry.count);
					}
				} break;

				case FUNCTION_IMAGE: {
					if (active) {
						// Arguments are read and dropped, and the node completes in the same call
						// it starts.
						reader.readShort();
						reader.readInt();
						reader.readShort();
						visited = true;
					}
				} break;
				
				case FUNCTION_TILE_DATA: {
					if (active) {
						screen.loadTileData(RecordStoreWrapper.readIntMatrix(reader));
					} else {
						visited = screen.tileDataLoaded();
					}
				} break;

				case FUNCTION_TEXT: {
					if (active) {
						// Seven shorts are read in order; the first is kept in entry.count for
						// polling, and the fourth and fifth are skipped.
						entry.count = reader.readShort();
						short first = reader.readShort();
						short second = reader.readShort();
						reader.readShort();
						reader.readShort();
						short third = reader.readShort();
						screen.showText(entry.count, first, second, third, reader.readShort());
					} else {
						visited = screen.textDone();
					}
				} break;
				
				case FUNCTION_NOTICE: {
					if (active) {
						short x = reader.readShort();
						short y = reader.readShort();
						// The third argument is read only to keep the layout and is not passed on.
						reader.readShort();
						screen.showNotice(x, y);
					} else {
						visited = screen.noticeDone();
					}
				} break;
				case FUNCTION_SCROLL: {
					if (active) {
						// Java evaluates arguments left to right, so the shorts reach the
						// parameters in data order.
						screen.scrollTo(reader.readShort(), reader.readShort(), reader.readShort());
					} else {
						visited = screen.scrollDone();
					}
				} break;
				
				case FUNCTION_DELAY: {
					if (active) {
						screen.startDelay(reader.readShort());
					} else {
						visited = screen.delayDone();
					}
				} break;
				
				case FUNCTION_WALK: {
					if (active) {
						entry.count = reader.readShort();
						screen.walkTo(entry.count, reader.readShort(), reader.readShort(), reader.readShort());
					} else {
						visited = screen.walkDone(entry.count);
					}
				} break;
				
				case FUNCTION_PORTRAIT: {
					if (active) {
						entry.count = reader.readShort();
						screen.showPortrait(entry.count, reader.readShort(), reader.readShort());
					} else {
						visited = screen.portraitDone(entry.count);
					}
				} break;
				
				case FUNCTION_SWITCH: {
					if (active) {
						entry.count = reader.readShort();
						screen.turnSwitch(entry.count, reader.readShort());
					} else {
						visited = screen.switchTurned(entry.count);
					}
				} break;

				case FUNCTION_SWITCH_STATE: {
					if (active) {
						entry.count = reader.readShort();
						screen.setSwitchState(entry.count, reader.readShort());
					} else {
						visited = screen.switchSettled(entry.count);
					}
				} break;
				
				case FUNCTION_SCENE_MODE: { 
					if (active) {
						screen.setSceneMode(reader.readShort());
					} else {
						visited = screen.sceneModeDone();
					}
				} break;
				
				case FUNCTION_PLAYER_ACTION: {
					if (active) {
						screen.startPlayerAction(reader.readShort());
					} else {
						visited = screen.playerActionDone();
					}
				} break;

				case FUNCTION_LIGHT_COLUMN: {
					if (active) {
						screen.growLightColumn(reader.readShort(), reader.readShort());
					} else {
						visited = screen.lightColumnGrown();
					}
				} break;
 
				case FUNCTION_LIGHT_COLUMN_END: {
					if (active) {
						screen.shrinkLightColumn();
					} else {
						visited = screen.lightColumnGone();
					}
				} break;
				
				case FUNCTION_RELOAD_MAP: {
					if (active) {
						screen.reloadMap();
					} else {
						visited = screen.mapReloaded();
					}
				} break;
				
				case FUNCTION_ORBIT: {
					if (active) {
						screen.showOrbit(reader.readShort(), reader.readShort());
					} else {
						visited = screen.orbitDone();
					}
				} break;

				case FUNCTION_FOLLOW: {
					if (active) {
						screen.follow(reader.readShort());
					} else {
						// Completion is polled through scrollDone, the same check FUNCTION_SCROLL
						// uses.
						visited = screen.scrollDone();
					}
				} break;
				
				case FUNCTION_HERO_NAME: {
					if (active) {
						screen.askHeroName();
					} else {
						// Done once the engine's name input flag is cleared.
						visited = !(GameEngine.nameInputOpen);
					}
				} break;
            }
            reader.release();
            // A node that starts and finishes in one call goes straight to VISITED; one that
            // started but is unfinished becomes PENDING, so next time it is polled instead of
            // started again.
            if (visited) {
                flags[offset] = VISITED;
            } else {
                if (active) {
                    flags[offset] = PENDING;
                }
            }
            // i is stepped back so the same slot is examined again after the removal.
            if (isMarked(offset)) {
                pendingList.removeUnordered(i);
                i--;
            }
        }
        // A section ends only when every node has been released and no concurrent node is still
        // running.
        if (cursor < activeList.size() || pendingList.size() != 0) {
            return;
        }
        switch (state) {
            case LOADED:
                state = UNLOADING;
                beginSection(endList);
                break;
            
            // After the end section every reference is dropped, so update must not be called
            // again: activeList is null from here on.
            case UNLOADING:
                state = UNLOADED2;
                initList = null;
                startList = null;
                endList = null;
                activeList = null;
                pendingList = null;
                ids = null;
                flags = null;
                break;
        }
    }
    
    /**
     * Prepares a new section to execute.
     * 
     * @param list the list.
     */
    private void beginSection(ObjectList list) {
        // Opens a section: cursor back to 0, empty pending list, ids sorted for lookup, flags all
        // UNABLE.
        activeList = list;
        pendingList = new ObjectList();
        cursor = 0;
        ids = new short[activeList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Sprite) activeList.get(i)).frameIndex;
        }
        short[] ids2 = ids;
        // In-place insertion sort ascending (ids2 is the same array as ids). Example: ids {7,3,5}
        // become {3,5,7}, so the flag of node 5 lives at index 1.
        for (int i = 1; i < ids2.length; i++) {
            short value = ids2[i];
            int j = i;
            while (j > 0 && ids2[j - 1] >= value) {
                ids2[j] = ids2[j - 1];
                j--;
            }
            ids2[j] = value;
        }
        flags = new byte[ids.length];
    }
    
    /**
     * Checks whether the script execution is finished.
     * 
     * @return true if finished.
     */
    public final boolean isFinished() {
        return (state == UNLOADED2);
    }
    
    /**
	 * Executes the synchronous script commands.
	 *
	 * @param entry the script node.
	 */
    private void execute(Sprite entry) {
        // Runs one command to completion within this call. Arguments are read in parameter order
        // because Java evaluates arguments left to right; each case must read exactly its own
        // layout.
        DataReader reader = new DataReader(entry.data);
        // The switch is on the function code stored in entry.flags; a code without a case executes
        // nothing.
        switch (entry.flags) {
			case 0 : {
				screen.focusCamera(reader.readShort(), reader.readShort());
			} break;
			case 1 : {
				reader.readInt();
			} break;
			case 3 : {
				screen.addActor(
				reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), 
				RecordStoreWrapper.readString(reader), 
				reader.readShort(), reader.readShort());
			} break;
			case 4 : {
				screen.addUnit(
				reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), 
				reader.readShort());
			} break;
			case 5 : {
				screen.addItem(
				reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(),
				reader.readShort());
			} break;
			case 6 : {
				screen.playEffect(
				reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(),
				reader.readShort());
			} break;
			case 7 : {
				screen.setOption(reader.readShort());
			} break;
			case 8 : {
				screen.setAnimation(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
			} break;
			case 9 : {
				screen.moveActor(reader.readShort(), reader.readShort(), reader.readShort());
			} break;
			case 10 : {
				screen.setPendingValue(reader.readInt());
			} break;
			case 11 : {
				screen.clearPendingValue();
			} break;
			case 12 : {
				screen.setDarkMode(reader.readShort());
			} break;
			case 13 : {
				screen.setMessage(RecordStoreWrapper.readString(reader));
			} break;
			case 14 : {
				screen.addMonster(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
			} break;
			case 15 : {
				screen.startWait(reader.readShort());
			} break;
			case 16 : {
				screen.setChapter(reader.readShort());
			} break;
			case 17 : {
				screen.setRain(reader.readShort());
			} break;
			case 18 : {
				screen.setStars(reader.readShort());
			} break;
			case 19 : {
				screen.flush();
			} break;
			case 20 : {
				screen.setFacing(reader.readShort(), reader.readShort());
			} break;
			case 21 : {
				screen.endGame();
			} break;
        }
        reader.release();
    }
    
    /**
     * Checks whether the node at the given index has completed.
     * 
     * @param offset the node offset.
     * @return boolean
     */
    private boolean isMarked(int offset) {
        // Only VISITED counts as complete; PENDING nodes still block nodes that depend on them.
        return (flags[offset] == VISITED);
    }
    
    /**
     * Finds the index of the given node id in the sorted id table.
     * 
     * @param id the unique id.
     * @return an integer
     */
    private int resolveId(int id) {
        // Maps a node id to its flags index by binary search; this relies on beginSection having
        // sorted ids, and the id is expected to belong to the current section.
        return RecordStoreWrapper.binarySearch(ids, id);
    }

}
