/*
 * Connects the script interpreter to the scene. It is the ScriptHost that scripts call for every
 * host function, and tick drives both sides once per frame. A tick first runs all scripts, then
 * steps each move a script is paused on, and resumes that script once its move completes. invoke
 * dispatches on the function name with its arity suffix, reads ints and point lists from the
 * arguments and forwards them to the SceneView. Once a ScriptException reaches tick, the owner
 * stays stopped and every later tick returns false.
 */
package unnamed;

import java.util.Enumeration;

// The host: joins the scripts to the scene and ticks both.
public final class Owner implements ScriptHost, PathSource {
	final SceneView scene = new SceneView();
	final SlotResolver screen = new SlotResolver();
	private final ScriptValue result = new ScriptValue();
	private boolean stopped;

	public Owner() {
		this.scene.owner = this;
	}

	// Creates the root script and runs its Construct_0; Main_0 runs on the ticks.
	public final ScriptInstance start(String scriptName) {
		ScriptInstance script = ScriptInstance.create(this, 8, 12, 32);
		script.loadScript(scriptName, true);
		return script;
	}

	// Runs the scripts and steps the moves they wait for; false once a script error stopped it.
	public final boolean tick() {
		// Nothing here clears the flag, so a stopped owner never runs scripts again.
		if (this.stopped) {
			return false;
		}
		try {
			ScriptInstance.runAllScripts();
			// Each waiting script has one MoveState; stepMove returns true on the step that
			// finishes it.
			Enumeration waiting = InstanceRegistry.moves.keys();
			while (waiting.hasMoreElements()) {
				ScriptInstance script = (ScriptInstance)waiting.nextElement();
				if (this.scene.stepMove((MoveState)InstanceRegistry.moves.get(script))) {
					InstanceRegistry.unregister(script);
					script.resume();
				}
			}
		} catch (ScriptException e) {
			// Prints the error and the current script messages, then stops for good.
			System.out.println(e.getMessage());
			ObjectList messages = ScriptInstance.getCurrentMessages();
			for (int i = 0; i < messages.size(); ++i) {
				System.out.println(messages.get(i));
			}
			this.stopped = true;
		}
		return !this.stopped;
	}

	public final ScriptValue invoke(ScriptInstance script, String function, ScriptValue[] args) {
		// Names carry their argument count after the underscore, so the same name with another
		// count is a different function and falls through to the error below.
		if (function.equals("SetSize_2")) {
			this.screen.width = args[0].asInt();
			this.screen.height = args[1].asInt();
		} else if (function.equals("SetBounds_1")) {
			// args[0] must be a list of x,y pixel pairs; points reads it.
			this.scene.camera.bounds = DrawUtil.toShape(points(args[0]));
		} else if (function.equals("RunCommand_2")) {
			this.scene.runCommand(args[0].asInt(), points(args[1]));
		} else if (function.equals("AddSensor_1")) {
			Marker sensor = new Marker();
			sensor.shape = DrawUtil.toShape(points(args[0]));
			this.scene.sensors.add(sensor);
		} else if (function.equals("AddPickup_1")) {
			this.scene.pickups.add(DrawUtil.toShape(points(args[0])));
		} else if (function.equals("AddEnemy_1")) {
			this.scene.enemies.add(DrawUtil.toShape(points(args[0])));
		} else if (function.equals("AddDoor_1")) {
			this.scene.doors.add(DrawUtil.toShape(points(args[0])));
		} else if (function.equals("AddRoute_3")) {
			// The three ints go to addRoute in order, and its result becomes the script's answer.
			IntBuffer route = new IntBuffer(3);
			for (int i = 0; i < 3; ++i) {
				route.append(args[i].asInt());
			}
			return this.answer(this.scene.addRoute(this, route));
		} else if (function.equals("SetSelected_1")) {
			this.scene.setSelected(args[0].asInt());
		} else if (function.equals("GetSelected_0")) {
			return this.answer(this.scene.getSelected());
		} else if (function.equals("MoveNode_3")) {
			this.scene.moveNode(args[0].asInt(), args[1].asInt(), args[2].asInt());
		} else if (function.equals("ResizeNode_3")) {
			this.scene.resizeNode(args[0].asInt(), args[1].asInt(), args[2].asInt());
		} else if (function.equals("DirectionBetween_2")) {
			return this.answer(this.scene.directionBetween(args[0].asInt(), args[1].asInt()));
		} else if (function.equals("SetOffset_2")) {
			this.scene.setOffset(args[0].asInt(), args[1].asInt());
		} else if (function.equals("CenterOn_1")) {
			this.scene.centerOn(args[0].asInt());
		} else if (function.equals("CenterX_0")) {
			return this.answer(this.scene.centerX());
		} else if (function.equals("RefreshDrag_0")) {
			this.scene.refreshDrag();
		} else if (function.equals("HitKind_0")) {
			return this.answer(this.scene.hitKind());
		} else if (function.equals("HitIndex_0")) {
			return this.answer(this.scene.hitIndex());
		} else if (function.equals("ClearHits_0")) {
			this.scene.clearHits();
		} else if (function.equals("Reset_0")) {
			this.scene.reset();
		} else if (function.equals("ComputeMove_6")) {
			// The script waits until the tick has stepped the move through.
			InstanceRegistry.register(script, this.scene.computeMove(args[0].asInt(), args[1].asInt(), args[2].asInt(),
				args[3].asInt(), args[4].isTrue(), args[5].asInt()));
			script.pause();
		} else {
			// A name not matched above throws code 2; inside a tick this stops the owner.
			throw new ScriptException(2, "Invalid host function " + function);
		}
		return null;
	}

	/**
	 * The same ScriptValue answers every call, so a caller must copy it before the next host call
	 * overwrites it.
	 */
	private ScriptValue answer(int number) {
		this.result.setInt(number);
		return this.result;
	}

	// A script list of ints x, y, x, y ...
	private static IntBuffer points(ScriptValue list) {
		// Follows references to the list itself; an argument that is not a list fails the cast.
		ObjectList values = (ObjectList)list.dereference().value;
		// values.size() + 4 slots hold every value without growing.
		IntBuffer points = new IntBuffer(values.size() + 4);
		for (int i = 0; i < values.size(); ++i) {
			points.append(((ScriptValue)values.get(i)).asInt());
		}
		return points;
	}
}
