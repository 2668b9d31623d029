/*
 * Keeps an undo/redo history of command objects in a map keyed by consecutive indices from 0, with
 * position marking the last applied command (-1 when none). execute runs a command and stores it
 * at the next index, undo reverts the command at position and steps back, and redo reapplies the
 * one after position and steps forward. Commands are plain Objects dispatched by instanceof to the
 * four command classes; any other type is logged and leaves position unchanged. The constructor
 * publishes itself in a static field, so getInvoker returns null until Spring has built the bean.
 */
package com.cytatix.rapidid.ds.commands;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Invoker {
			
	private static Logger logger = LoggerFactory.getLogger(Invoker.class);

	int position;
	private Map<Integer, Object> cmdMap;
	
	private static Invoker invoker = null;
    
    public static Invoker getInvoker() {
    	return Invoker.invoker;
    }

	@Autowired
	private Invoker() {
		this.position = -1;
		this.cmdMap = new HashMap<Integer, Object>();
		// If more than one instance is ever constructed, the static field holds the most recent
		// one.
		Invoker.invoker = this;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * No bounds check; a value outside -1 to size-1 makes canUndo, canRedo and the stored commands
	 * disagree.
	 */
	public void setPosition(Integer position) {
		this.position = position;
	}
	
	/**
	 * Same test as canUndo: any applied command counts as unsaved work.
	 */
	public boolean isDirty() {
		return this.position > -1;
	}
		
	public Object getCommand(int position) {
		return cmdMap.get(position);
	}

	public void execute(Object cmd) {

		if (cmd instanceof AttachCommand) {
			((AttachCommand) cmd).execute();
		}
		else if (cmd instanceof DetachCommand) {
			((DetachCommand) cmd).execute();
		}
		else if (cmd instanceof BatchDetachCommand) {
			((BatchDetachCommand) cmd).execute();
		}
		else if (cmd instanceof SetNoteCommand) {
			((SetNoteCommand) cmd).execute();
		}
		else {
			logger.error("Invalid command not instanceof (AttachCommand, DetachCommand, BatchDetachCommand)");
			return;
		}

		//Add cmd at index of current position in map
		position++;
		// Overwrites an entry left at this index by an earlier undo.
		cmdMap.put(position, cmd);
		
		// Remove entries beyond the position index so that any commands
		// after an undo point are lost once a new command is executed.
		for (int i = cmdMap.size() - 1; i > position; --i) {
			cmdMap.remove(i);
		}		
	}

	public boolean canUndo() {
		return this.position >= 0;
	}
	
	public boolean canRedo() {
		// Example: size 3 with position 1 gives true, since index 2 is still available to redo.
		return this.position + 1 < cmdMap.size();
	}
	
	public void undo() {
		if (this.position < 0) return;
		
		Object cmd = cmdMap.get(position);
		
		if (cmd == null) {
			// A null entry is logged without returning, so position is still decremented past it.
			logger.error("Cannot undo command is null ");
		}
		else if (cmd instanceof AttachCommand) {
			((AttachCommand) cmd).undo();
		}
		else if (cmd instanceof DetachCommand) {
			((DetachCommand) cmd).undo();
		}		
		else if (cmd instanceof BatchDetachCommand) {
			((BatchDetachCommand) cmd).undo();
		}
		else if (cmd instanceof SetNoteCommand) {
			((SetNoteCommand) cmd).undo();
		}
		else {
			logger.error("Invalid command not instanceof (AttachCommand, DetachCommand, BatchDetachCommand)");
			return;
		}

		position--;
	}

	public void redo() {
		if (this.position + 1 >= cmdMap.size()) {
			return;
		}
		// The next command to reapply sits just after position, where the last undo left it.
		Object cmd = cmdMap.get(position + 1);
		
		if (cmd == null) {
			logger.error("Cannot redo command is null ");
			return;
		}
		
		if (cmd instanceof AttachCommand) {
			((AttachCommand) cmd).redo();
		}
		else if (cmd instanceof DetachCommand) {
			((DetachCommand) cmd).redo();
		}		
		else if (cmd instanceof BatchDetachCommand) {
			((BatchDetachCommand) cmd).redo();
		}
		else if (cmd instanceof SetNoteCommand) {
			((SetNoteCommand) cmd).redo();
		}
		else {
			logger.error("Invalid command not instanceof (AttachCommand, DetachCommand, BatchDetachCommand)");
			return;
		}

		// Advance to the redone command
		position++;
	}

	/**
	 * Returns the live map, so changes made through it alter the history directly.
	 */
	public Map<Integer, Object> getCmdMap() {
		 return cmdMap;
	}
	
	/**
	 * Afterwards canUndo and canRedo are both false and isDirty reports no changes.
	 */
	public void purge() {
		cmdMap.clear();
		position = -1;
	}

	public Integer getLength() {

		// Counts redoable entries beyond position as well as applied ones.
		return cmdMap.size();
	}
}
