/*
 * Exposes the undoable command history kept by the injected Invoker over REST under /api/commands.
 * Clients can list steps, read one step, move the current position, run a new attach, detach,
 * batch detach or note command, and undo or redo. New commands are built from the request Command,
 * run through the invoker, and the same request object is returned with the invoker's position,
 * length and a scan state. Stored steps are turned back into Command objects by the private
 * getCommand. A type C or S barcode is attached at both its near and far end as two consecutive
 * steps, and undo and redo move over such a pair as one unit.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.PortId;
import com.cytatix.rapidid.ds.ScanState;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionNote;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;
import com.cytatix.rapidid.ds.commands.AttachCommand;
import com.cytatix.rapidid.ds.commands.BatchDetachCommand;
import com.cytatix.rapidid.ds.commands.Command;
import com.cytatix.rapidid.ds.commands.DetachCommand;
import com.cytatix.rapidid.ds.commands.Invoker;
import com.cytatix.rapidid.ds.commands.SetNoteCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class CommandController {
	
	private static final Logger logger = LoggerFactory.getLogger(ConnectionController.class);

    /**
     * Relative path shared by every mapping here; with the class-level prefix the routes sit under
     * /api/commands.
     */
    private final String endPoint = "/commands";

 
    @Autowired
    ModuleRepository moduleRepository;

    @Autowired
    Invoker invoker;

    @GetMapping(value = endPoint)
    public ResponseEntity<?> getCommands(@RequestParam Map<String, String> params) {
        // The list takes no filters, so any query parameter at all gets a 400 before the history
        // is read.
        if ( !params.isEmpty()) return new ResponseEntity("{}", HttpStatus.BAD_REQUEST);

        List<Command> commands = new ArrayList<>();
        Map<Integer, Object> cmdMap = invoker.getCmdMap();

        // An empty history answers 404 with "{}" instead of 200 with an empty list.
        if(cmdMap.isEmpty()){
            return new ResponseEntity("{}", HttpStatus.NOT_FOUND);
        }

        for(Integer key : cmdMap.keySet()) {
            Command command = getCommand(cmdMap.get(key));
            // The rebuilt Command holds no position of its own, so the map key is written into it,
            // and every entry gets the same length, the invoker's total.
            command.setPosition(key);
            command.setLength(invoker.getLength());

            commands.add(command);
        }

        return new ResponseEntity(commands, HttpStatus.OK);
    }

    @GetMapping(value = endPoint + "/{position}")
    public ResponseEntity<?> getCommand(@PathVariable("position") Integer position) {
        // Only positions from 0 up to the current position are served, so steps after it cannot be
        // read here even if the map still holds them; at position 3, a request for 5 gets 400.
        if( position < 0 || position > invoker.getPosition() ) return new ResponseEntity("{}", HttpStatus.BAD_REQUEST);

        Object obj = invoker.getCmdMap().get(position);

        if(obj != null) {
            Command command = getCommand(obj);
            command.setPosition(position);
            command.setLength(invoker.getLength());

            return new ResponseEntity(command, HttpStatus.OK);
        }

        // A position inside the range but with no entry in the map gets 404.
        return new ResponseEntity("{}", HttpStatus.NOT_FOUND);
    }

    @PutMapping(value = endPoint)
    public ResponseEntity<?> setCommandPosition(@RequestParam("position") Integer position) {
        // The position can only stay where it is or move back; at position 4, a request for 2 is
        // applied and one for 6 gets 400.
        if( position <= invoker.getPosition() ) {
            invoker.setPosition(position);
        } else {
            return new ResponseEntity("{}", HttpStatus.BAD_REQUEST);
        }

        return new ResponseEntity(new CommandResponse(position, invoker.getLength()), HttpStatus.OK);
    }

    /**
     * Picks the concrete command by the type string in the body and runs it through the invoker.
     * It copies the invoker's new position and length into the request object and returns that
     * object with 201. An unknown type gets 400 and runs nothing.
     */
    @PostMapping(value = endPoint)
    public ResponseEntity<?> execute(@RequestBody Command command) throws Exception {
        SessionContext sessionContext = SessionContext.getSessionContext();
        Tracker tracker = Tracker.getTracker();

        if(command.getType().equals("AttachCommand")){
            Optional<com.cytatix.rapidid.db.Module> optional = moduleRepository.findById(command.getModuleId());
            if (optional.isEmpty()) {
                // A module id with no database row stops the request with 500 before any command
                // runs.
                return new ResponseEntity("Module not found", HttpStatus.INTERNAL_SERVER_ERROR);
            }

			SessionConnection sessionConnection = new SessionConnection(optional.get(), command.getPortNumber(), command.getBarcode(), command.getFace());

            // A barcode that is neither type C nor type S attaches one port only, as a single
            // history step.
            if(!SessionUtil.isTypeC(command.getBarcode()) && !SessionUtil.isTypeS(command.getBarcode())) {

                AttachCommand attachCommand = new AttachCommand(sessionContext.getSessionUtil(), tracker, sessionConnection);
                invoker.execute(attachCommand);

                command.setPosition(invoker.getPosition());
                command.setLength(invoker.getLength());

				// The scan state comes from the tracker's record for this port after the attach.
				// No record, or an empty prior barcode, gives added. An empty current barcode
				// gives removed, an equal one gives verified, and any other gives conflicted. For
				// example, prior "A1" and current "A1" gives verified, while prior "A1" and
				// current "B2" gives conflicted.
				String portId = SessionUtil.buildPortId(command.getModuleId(), command.getPortNumber(), command.getFace());
				ChangedPort changedPort = tracker.getChangedPort(portId);
				if(changedPort != null && !changedPort.getPriorBarcode().isEmpty()) {
					if(changedPort.getBarcode().isEmpty()) {
						command.setScanState(ScanState.removed);
					} else if(changedPort.getPriorBarcode().equals(changedPort.getBarcode())) {
						command.setScanState(ScanState.verified);
					} else {
						command.setScanState(ScanState.conflicted);
					}
				} else {
					command.setScanState(ScanState.added);
				}
			}else {
				// A type C or S attach whose far end is the same module and port number as its
				// near end is refused with 500. Face is not part of this check.
				if(Objects.equals(command.getModuleId(), command.getFeModuleId())
						&& Objects.equals(command.getPortNumber(), command.getFePortNumber())) {
					return new ResponseEntity("{}", HttpStatus.INTERNAL_SERVER_ERROR);
				}
				// The far-end module must exist as well; otherwise nothing is attached and the
				// request gets 500.
				Optional<com.cytatix.rapidid.db.Module> optionalFe = moduleRepository.findById(command.getFeModuleId());
				if (optionalFe.isEmpty()) {
					return new ResponseEntity("Module not found", HttpStatus.INTERNAL_SERVER_ERROR);
				}

			// The near-end connection records its far end, which getCommand and isOtherEnd read
			// back later.
			sessionConnection.setFeModule(optionalFe.get());
			sessionConnection.setFePortNumber(command.getFePortNumber());

                // The near-end attach runs first and the far-end attach second. undo and redo rely
                // on this order: the far end sits one step after its near end.
                AttachCommand attachCommand = new AttachCommand(sessionContext.getSessionUtil(), tracker, sessionConnection);
                invoker.execute(attachCommand);

                command.setPosition(invoker.getPosition());
                command.setLength(invoker.getLength());

				String portId = SessionUtil.buildPortId(command.getModuleId(), command.getPortNumber(), command.getFace());
				ChangedPort changedPort = tracker.getChangedPort(portId);
				if(changedPort != null && !changedPort.getPriorBarcode().isEmpty()) {
					if(changedPort.getBarcode().isEmpty()) {
						command.setScanState(ScanState.removed);
					} else if(changedPort.getPriorBarcode().equals(changedPort.getBarcode())) {
						command.setScanState(ScanState.verified);
					} else {
						command.setScanState(ScanState.conflicted);
					}
				} else {
					command.setScanState(ScanState.added);
				}

				// Attach the same barcode on the far-end port as well
				SessionConnection feSessionConnection = new SessionConnection(optionalFe.get(), command.getFePortNumber(), command.getBarcode(), command.getFace());
				// Its far end is the near-end port, which getCommand reads back.
				feSessionConnection.setFeModule(optional.get());
				feSessionConnection.setFePortNumber(command.getPortNumber());
				AttachCommand feAttachCommand = new AttachCommand(sessionContext.getSessionUtil(), tracker, feSessionConnection);
				invoker.execute(feAttachCommand);

				// This overwrites the values from the near-end step, so the response reports the
				// far-end step's position.
				command.setPosition(invoker.getPosition());
				command.setLength(invoker.getLength());

				// The far-end port id uses the near end's face. The scan state set here replaces
				// the near end's, so the response shows the far-end port's state.
				String fePortId = SessionUtil.buildPortId(command.getFeModuleId(), command.getFePortNumber(), command.getFace());
				ChangedPort feChangedPort = tracker.getChangedPort(fePortId);
				if(feChangedPort != null && !feChangedPort.getPriorBarcode().isEmpty()) {
					if(feChangedPort.getBarcode().isEmpty()) {
						command.setScanState(ScanState.removed);
					} else if(feChangedPort.getPriorBarcode().equals(feChangedPort.getBarcode())) {
						command.setScanState(ScanState.verified);
					} else {
						command.setScanState(ScanState.conflicted);
					}
				} else {
					command.setScanState(ScanState.added);
				}
			}
		} else if(command.getType().equals("DetachCommand")) {
			// A detach always reports removed, whether or not the port held a connection.
			String portId = SessionUtil.buildPortId(command.getModuleId(), command.getPortNumber(), command.getFace());
            DetachCommand detachCommand = new DetachCommand(sessionContext.getSessionUtil(), tracker, portId);
            invoker.execute(detachCommand);

            command.setPosition(invoker.getPosition());
            command.setLength(invoker.getLength());
			command.setScanState(ScanState.removed);
		} else if(command.getType().equals("BatchDetachCommand")) {
			// Each port in the body becomes one port id string in the same order, and the whole
			// list is then detached as a single history step.
			List<String> portIds = new ArrayList<>();
			for(PortId port : command.getPorts()){
				portIds.add(SessionUtil.buildPortId(port.getModuleId(), port.getPortNumber(), port.getFace() ));
			}
			BatchDetachCommand batchDetachCommand = new BatchDetachCommand(sessionContext.getSessionUtil(), tracker, portIds);
			invoker.execute(batchDetachCommand);

			command.setPosition(invoker.getPosition());
			command.setLength(invoker.getLength());
			command.setScanState(ScanState.removed);
		} else if(command.getType().equals("SetNoteCommand")){
			// A note sets no scan state, so the returned object keeps whatever scan state the
			// request body carried.
			SessionNote note = new SessionNote(command.getCableId(), command.getText());

			SetNoteCommand setNoteCommand = new SetNoteCommand(sessionContext.getSessionUtil(), sessionContext.getTracker(), note);
			invoker.execute(setNoteCommand);

			command.setPosition(invoker.getPosition());
			command.setLength(invoker.getLength());

		} else {
			return new ResponseEntity("{}", HttpStatus.BAD_REQUEST);
		}

        // 201 echoes the request body, now filled with position, length and, except for notes, a
        // scan state.
        return new ResponseEntity(command, HttpStatus.CREATED);
    }

	@PutMapping(value = endPoint + "/undo")
	public ResponseEntity<?> undo() {
		// When the current step is the far-end attach of a type C or S pair, one extra undo runs
		// first, so the paired near-end and far-end attaches are reverted together.
		Object cmd = invoker.getCommand(invoker.getPosition());
		// If the current step is not an attach, only the single undo below runs.
		if(cmd instanceof AttachCommand) {
			AttachCommand command = (AttachCommand) cmd;
			SessionConnection connection = command.getSessionConnection();
			if((SessionUtil.isTypeC(connection.getBarcode()) || SessionUtil.isTypeS(connection.getBarcode()))
					&& isOtherEnd(invoker.getCommand(invoker.getPosition() - 1), connection)) {
				invoker.undo();
			}
		}

		// This undo always runs. It reverts the current step, or the near-end step after the extra
		// undo above. For a pair at steps 5 and 6 with the position at 6, steps 6 and 5 are both
		// reverted.
		invoker.undo();

		// The new position and length are read after the undos, so the client sees where the
		// history now stands.
		return ResponseEntity.ok(new CommandResponse(invoker.getPosition(), invoker.getLength()));
	}

	@PutMapping(value = endPoint + "/redo")
	public ResponseEntity<?> redo() {
		// Redo looks at the next step, which for a pair is the near-end attach. When the step after
		// it is the pair's far-end attach, the extra redo reapplies both steps together.
		Object cmd = invoker.getCommand(invoker.getPosition() + 1);
		// If the next step is not an attach, only the single redo below runs.
		if(cmd instanceof AttachCommand) {
			AttachCommand command = (AttachCommand) cmd;
			SessionConnection connection = command.getSessionConnection();
			if((SessionUtil.isTypeC(connection.getBarcode()) || SessionUtil.isTypeS(connection.getBarcode()))
					&& isOtherEnd(invoker.getCommand(invoker.getPosition() + 2), connection)) {
				invoker.redo();
			}
		}

		// This redo always runs. It reapplies the next step, or the far-end step after the extra
		// redo above.
		invoker.redo();

		return ResponseEntity.ok(new CommandResponse(invoker.getPosition(), invoker.getLength()));
	}

	/**
	 * True when cmd attaches the same type C or S barcode on the far end of connection, that is
	 * when the two are the steps of one pair.
	 */
	private static boolean isOtherEnd(Object cmd, SessionConnection connection) {
		// A step that is not an attach, or a connection with no far end (a plain barcode), can
		// never be part of a pair.
		if (!(cmd instanceof AttachCommand) || connection.getFeModule() == null) return false;
		SessionConnection other = ((AttachCommand) cmd).getSessionConnection();
		// Barcode, module id and port number must all match. Face is not compared.
		return other.getBarcode().equals(connection.getBarcode())
				&& other.getModule().getId().equals(connection.getFeModule().getId())
				&& other.getPortNumber().equals(connection.getFePortNumber());
	}

    /**
     * Turns a stored history object back into a Command for the response, filling only the fields
     * its kind carries. Position and length are left for the caller to set.
     */
    private Command getCommand(Object obj) {
        Command command = new Command();

		if(obj instanceof AttachCommand) {
			AttachCommand attachCommand = (AttachCommand)obj;
			command.setBarcode(attachCommand.getSessionConnection().getBarcode());
			command.setModuleId(attachCommand.getSessionConnection().getModule().getId());
			command.setPortNumber(attachCommand.getSessionConnection().getPortNumber());
			command.setFace(attachCommand.getSessionConnection().getFace());
			// execute sets a far end on both attaches of a type C or S pair, so this branch reads
			// the far end without the null check the detach branch needs.
			if(SessionUtil.isTypeC(attachCommand.getSessionConnection().getBarcode()) || SessionUtil.isTypeS(attachCommand.getSessionConnection().getBarcode())){
				command.setFeModuleId(attachCommand.getSessionConnection().getFeModule().getId());
				command.setFePortNumber(attachCommand.getSessionConnection().getFePortNumber());
			}

			command.setType("AttachCommand");
		} else if (obj instanceof DetachCommand) {
            DetachCommand detachCommand = (DetachCommand)obj;
            // A detach of an empty port holds no connection. A detached connection comes from the
            // session or the database, which keep no far end.
            if (detachCommand.getSessionConnection() != null) {
            command.setBarcode(detachCommand.getSessionConnection().getBarcode());
            command.setModuleId(detachCommand.getSessionConnection().getModule().getId());
            command.setPortNumber(detachCommand.getSessionConnection().getPortNumber());
			command.setFace(detachCommand.getSessionConnection().getFace());
			if((SessionUtil.isTypeC(detachCommand.getSessionConnection().getBarcode()) || SessionUtil.isTypeS(detachCommand.getSessionConnection().getBarcode()))
					&& detachCommand.getSessionConnection().getFeModule() != null) {
				command.setFeModuleId(detachCommand.getSessionConnection().getFeModule().getId());
				command.setFePortNumber(detachCommand.getSessionConnection().getFePortNumber());
			}
            }
			
            // The type is set even when no connection was held, so such a detach comes back with
            // only its type filled.
            command.setType("DetachCommand");

        } else if (obj instanceof BatchDetachCommand) {
			BatchDetachCommand batchDetachCommand = (BatchDetachCommand)obj;
			command.setType("BatchDetachCommand");

			List<PortId> commandPorts = new ArrayList<>();

			// Each stored port id string is split back into module, port number and face,
			// reversing the buildPortId call made when the batch was created.
			for(String portId : batchDetachCommand.getPortIds()){
				PortId pid = SessionUtil.parsePortId(portId, new PortId());
				commandPorts.add(pid);
			}
			command.setPorts(commandPorts);

		} else if (obj instanceof SetNoteCommand) {
        	SetNoteCommand setNoteCommand = (SetNoteCommand)obj;
        	command.setCableId(setNoteCommand.getNote().getCableId());
        	command.setText(setNoteCommand.getNote().getText());
        	command.setType("SetNoteCommand");
		} else {
            // An unknown object still produces a Command with no type, which the callers stamp
            // with a position and return.
            logger.error("Invalid command not instanceof (AttachCommand, DetachCommand, BatchDetachCommand)");
        }

        return command;
    }

    /**
     * Response body for undo, redo and the position change, carrying only the resulting position
     * and history length, read through its getters.
     */
    private class CommandResponse {
        private Integer position;
        private Integer length;

        public CommandResponse(Integer position, Integer length){
            this.position = position;
            this.length = length;
        }

        public void setPosition(Integer position){
            this.position = position;
        }

        public Integer getPosition(){
            return position;
        }

        public Integer getLength() { return length; }

        public void setLength(Integer length) { this.length = length; }

    }
}
