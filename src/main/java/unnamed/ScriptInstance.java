package unnamed;

import java.util.Enumeration;

public final class ScriptInstance
{
	// Platform-level shared caches and global state.
	private static ScriptCache scriptCache;
	private static ObjectList symbolTable;

	private static ObjectList allInstances;
	private static ValueTable globals;

	private static ScriptInstance sharedRoot;
	private static ScriptInstance activeInstance;

	private static ScriptValue returnValue;

	private static ScriptValue[] rootArgs;
	private static ScriptValue[] scratchArgs;

	// Sizes for the next child instance; consumed by the first child created after they are set.
	private static int pendingFrameCount;
	private static int pendingStackCount;
	private static int pendingLocalCount;

	// Shared scratch buffer for building function names and builtin results.
	private static StringBuffer nameBuffer;
	private static ScriptInstance currentScript;
	private static int opCount;

	public static ScriptInstance create(ScriptHost host, int maxFrames, int maxStack, int maxLocals)
	{
		ScriptInstance instance = new ScriptInstance(host, maxFrames, maxStack, maxLocals);
		allInstances.add(instance);
		return instance;
	}
	
	static
	{
		scriptCache = new ScriptCache();
		MemoryMonitor.register(scriptCache);

		symbolTable = new ObjectList();
		allInstances = new ObjectList();
		globals = new ValueTable(128);

		sharedRoot = new ScriptInstance(null, 8, 12, 32);
		returnValue = new ScriptValue();
		rootArgs = new ScriptValue[9];
		scratchArgs = new ScriptValue[9];
		for(int i = 0; i < scratchArgs.length; i++)
		{
			rootArgs[i] = new ScriptValue();
			scratchArgs[i] = new ScriptValue();
		}
		nameBuffer = new StringBuffer();
	}

	// Each running script owns a flat operand stack and a fixed set of local slots.
	private ScriptValue resultSlot = new ScriptValue();
	private ScriptHost host;
	private String scriptName;
	private ObjectList children;
	private ObjectList ownerChain;
	private ValueTable localValues;
	private ObjectList messages = new ObjectList();
	private ObjectList deferredScripts = new ObjectList();

	// Function lookup and the currently executing function's constant pools. These fields are
	// swapped directly during call/return.
	private ValueTable functionTable;
	private CompiledFunction currentFunction;
	private CallFrame[] frames;
	private int frameDepth;
	private ScriptValue[] locals;
	private int localBase;
    private ScriptValue[] operandStack;
    private int stackTop;

    private String[] stringConstants;
    private int[] intConstants;
    private short[] code;
    private int pc;

    private ScriptInstance parent;
    private boolean started;
    private boolean alive;
    private boolean paused;
    private int sleepTicks;
    private int memoryEstimate;

	private ScriptInstance(ScriptHost host, int maxFrames, int maxStack, int maxLocals)
	{
		functionTable = new ValueTable(64);
		localValues = new ValueTable(64);
		children = new ObjectList();
		ownerChain = new ObjectList();
		ownerChain.push(this);
		initialize(host, maxFrames, maxStack, maxLocals);
	}

	// Cloned instances reuse the parent's function table and local table. They also allocate
	// their own bounded resources so each child can run independently.
    private ScriptInstance(ScriptInstance parent)
	{
		functionTable = parent.functionTable;
		localValues = parent.localValues;
		children = new ObjectList();
		ownerChain = parent.ownerChain;
		// The pending sizes apply only when all three are positive, and they are cleared only on
		// this path. A partial setting stays pending for the next child.
		if (pendingFrameCount > 0 && pendingStackCount > 0 && pendingLocalCount > 0)
		{
			// Use the shared pending size values when a caller has set them explicitly, then
			// consume them once.
			initialize(parent.host, pendingFrameCount, pendingStackCount, pendingLocalCount);
			pendingFrameCount = 0;
			pendingStackCount = 0;
			pendingLocalCount = 0;
		}
		else
		{
			initialize(parent.host, 8, 12, 16);
		}
		this.parent = parent;
		this.scriptName = parent.scriptName;
	}

    private void initialize(ScriptHost host, int maxFrames, int maxStack, int maxLocals)
	{
		this.host = host;
		this.alive = true;
		// The requested sizes are floors-raised to at least 8 frames, 16 locals and 12 stack
		// slots, never shrunk below them.
		this.frames = new CallFrame[Math.max(maxFrames, 8)];
		for(int i = 0; i < this.frames.length; i++)
		{
			this.frames[i] = new CallFrame(this);
		}
		this.locals = new ScriptValue[Math.max(maxLocals, 16)];
		for(int i = 0; i < this.locals.length; i++)
		{
			this.locals[i] = new ScriptValue();
		}
		this.operandStack = new ScriptValue[Math.max(maxStack, 12)];
		for(int i = 0; i < this.operandStack.length; i++)
		{
			this.operandStack[i] = new ScriptValue();
		}
		// The estimate counts frames and locals only. With the minimum sizes (8 frames, 16 locals)
		// it is 8*34 + (16+12)*28 + 160 = 1216.
		this.memoryEstimate = this.frames.length * 34 + (this.locals.length + 12) * 28 + 160;
		MemoryMonitor.allocate(this.memoryEstimate);
	}

    // Activate one compiled function and reset the call and operand stacks.
    private void enterFunction(String name)
	{
		CompiledFunction function = (CompiledFunction)functionTable.get(name);
		if (function == null) throw new ScriptException(2, "Invalid function "+name);
		currentFunction = function;
		localBase = 0;
		stringConstants = currentFunction.stringConstants;
		intConstants = currentFunction.intConstants;
		code = currentFunction.code;
		frameDepth = 0;
		stackTop = 0;
		pc = 0;
	}

    // Load a compiled script into this instance's function table.
    public final void loadScript(String name, boolean executeMain)
	{
		// Cloned children share both tables, so clearing them here also affects every clone of
		// this instance.
		functionTable.clear();
		localValues.clear();
		CompiledScript script = (CompiledScript)scriptCache.get(name);
		if (script == null)
		{
			script = CompiledScript.load(name);
			scriptCache.add(script);
		}
		script.refCount++;
		int sz = script.names.length*44;
		memoryEstimate += sz;
		MemoryMonitor.allocate(sz);
		// Register every opcode array from the blob as an independently callable function.
		for(int i = 0; i < script.names.length; i++)
		{
			String functionName = script.names[i];
			CompiledFunction function = new CompiledFunction(
				this,
				null,
				functionName,
				script.stringConstants[i],
				script.intConstants[i],
				script.code[i]);
			functionTable.put(functionName, function);
		}
		ownerChain.clear();
		ownerChain.push(this);
		// A global named after the script may hold the name of another script, whose functions are
		// then layered over these.
		ScriptValue loadValue = getGlobal(name);
		if (loadValue != null)
		{
			if (loadValue.value != null)
			{
				registerFunctions((String)loadValue.value, true);
			}
		}
		String constructName = "Construct_0";
		// Construct_0 runs to completion before Main_0 is queued for later ticks.
		if (functionTable.containsKey(constructName)) call(constructName, null);
		this.scriptName = name;
		if (executeMain) runFunction("Main_0", null);
	}

    /**
     * Runs synchronously on the shared root, borrowing this instance's host and tables under the
     * lock. The returned value is a single static slot that the next call overwrites, so callers
     * must copy it if they keep it. A call made while the shared root is running, such as a
     * Destroy_0 reached from code running on it, runs on a fresh root so the outer run is kept.
     */
    public final ScriptValue call(String functionName, ScriptValue[] args)
	{
		ScriptInstance outerRoot = sharedRoot;
		ScriptInstance outerActive = activeInstance;
		if (outerActive != null) sharedRoot = new ScriptInstance(null, 8, 12, 32);
		synchronized(sharedRoot)
		{
			sharedRoot.host = host;
			sharedRoot.functionTable = functionTable;
			sharedRoot.localValues = localValues;
			sharedRoot.enterFunction(functionName);
			sharedRoot.pushArgs(lastDigit(functionName), args);
			activeInstance = this;
			// A synchronous call cannot wait for later ticks, so a sleep or wait ends at once.
			while(!sharedRoot.execute()) sharedRoot.sleepTicks = 0;
			activeInstance = outerActive;
			returnValue.assign(sharedRoot.operandStack[sharedRoot.stackTop-1]);
			sharedRoot.host = null;
			sharedRoot.functionTable = null;
			sharedRoot.localValues = null;
			if (sharedRoot != outerRoot) MemoryMonitor.release(sharedRoot.memoryEstimate);
			sharedRoot = outerRoot;
			return returnValue;
		}
	}

    // Prepare this instance so the scheduler runs the given function on later ticks.
    private void runFunction(String functionName, ScriptValue[] args)
	{
		// Does nothing while a function is already in progress on this instance. The scheduler
		// only picks the function up once started is set.
		if (pc != 0) return;
		enterFunction(functionName);
		pushArgs(lastDigit(functionName), args);
		messages.push("Script "+scriptName);
		messages.push(functionName);
		deferredScripts.push(null);
		started = true;
	}

	public final void pause()
	{
		for(int i = 0; i < children.size(); i++)
		{
			((ScriptInstance)children.get(i)).pause();
		}
		paused = true;
		// Raising sleepTicks makes an execute loop already in progress stop before the next
		// instruction.
		sleepTicks++;
	}

	public final void resume()
	{
		for(int i = 0; i < children.size(); i++)
		{
			((ScriptInstance)children.get(i)).resume();
		}
		paused = false;
	}

	/**
	 * The child loop ends only because each child's destroy removes it from its parent's children
	 * list. Destroy_0 runs only for instances without a parent.
	 */
	public final void destroy()
	{
		// An instance already destroyed, such as a scoped child ended by the tick loop before its
		// caller returns, is not released again.
		if (!alive) return;
		// Child cleanup is recursive so child scripts cannot outlive their parent.
		while(children.size() > 0)
		{
			((ScriptInstance)children.get(0)).destroy();
		}
		if (parent == null)
		{
			// Only the owning context receives Destroy_0. Cloned children may share the table.
			String functionName = "Destroy_0";
			if (functionTable.containsKey(functionName)) call(functionName, null);
		}
		else parent.children.remove(this);
		InstanceRegistry.unregister(this);
		ownerChain.remove(this);
		alive = false;
		// Raising sleepTicks stops this instance's execute loop at the next instruction check if
		// it is running.
		sleepTicks++;
		MemoryMonitor.release(memoryEstimate);
	}

	public final boolean isPaused() { return paused; }
	public final boolean isAlive() { return alive; }

    // Arguments are pushed onto the operand stack in order.
    private void pushArgs(int count, ScriptValue[] args)
	{
		for(int i = 0; i < count; i++)
		{
			operandStack[stackTop++].assign(args[i]);
		}
	}

	/**
	 * The arity is the numeric value of the name's final character, so "Main_0" gives 0. Only one
	 * trailing digit counts, which limits calls to 0..9 arguments.
	 */
	private static int lastDigit(String name) { return name.charAt(name.length()-1) - '0'; }

    // Main interpreter loop. Each code word holds the opcode in its low 5 bits and the operand
	// (offset by 1024) or jump target in the remaining bits.
    private boolean execute()
	{
		// Stops as soon as sleepTicks becomes nonzero, even when a builtin inside this loop sets
		// it. A false result means the code was suspended; the next tick resumes at the saved pc.
		while(sleepTicks == 0 && pc < code.length)
		{
			opCount++;
			// code is a short array, so masking to 16 bits stops negative words from
			// sign-extending into the opcode and operand fields.
			int word = code[pc++] & 0xFFFF;
			// The operand field is the top 11 bits, so operands span -1024 to 1023. For example,
			// word 32930 is (1029 << 5) | 2: opcode 2 with operand 5.
			int operand = (word >> 5) - 1024;
			switch(word & 31)
			{
				// Jump targets use all 11 high bits unsigned, not the 1024-offset operand, so
				// targets range 0..2047.
				case 16: // JUMP
					pc = word >> 5;
					break;
				case 9: // POP
					stackTop--;
					break;
				// Leaves the condition on the stack. Opcode 15 is the variant that pops it.
				case 25: // JUMP_IF_FALSE
				{
					ScriptValue condition = operandStack[stackTop-1];
					if (!condition.isTrue()) pc = word >> 5;
					break;
				}
				case 24: // JUMP_IF_TRUE
				{
					ScriptValue condition = operandStack[stackTop-1];
					if (condition.isTrue()) pc = word >> 5;
					break;
				}
				// On a match both values are popped. On a mismatch only the top is popped, so the
				// lower value stays for a further comparison.
				case 17: // JUMP_IF_EQUAL
					if (operandStack[stackTop-1].equals(operandStack[stackTop-2]))
					{
						stackTop -= 2;
						pc = word >> 5;
					}
					else stackTop--;
					break;

				// Binds a reference instead of copying, so stores through the pushed value reach
				// the local slot.
				case 20: // LOAD_ADDRESS
					operandStack[stackTop].bind(locals[localBase+operand]);
					stackTop++;
					break;
				case 5: // LOAD_VALUE
				{
					ScriptValue slot = locals[localBase+operand];
					// Type 6 is a reference to another value.
					if (slot.type == 6) slot = slot.dereference();
					operandStack[stackTop].assign(slot);
					stackTop++;
					break;
				}
				case 1: // LOAD_BOOLEAN
					operandStack[stackTop].setBoolean(operand != 0);
					stackTop++;
					break;

				case 2: // LOAD_INT
					operandStack[stackTop].setInt(operand);
					stackTop++;
					break;
				case 3: // LOAD_TABLE_INT
					operandStack[stackTop].setInt(intConstants[operand]);
					stackTop++;
					break;
				case 4: // LOAD_STRING
					operandStack[stackTop].setString(stringConstants[operand]);
					stackTop++;
					break;

				case 12: // ASSIGN_MEMBER_INT
				{
					int receiverSlot = operand;
					int memberIndex = operandStack[stackTop-1].asInt();
					ScriptValue assignValue = operandStack[stackTop-2];
					int memberCount = operandStack[stackTop-3].asInt();
					// From the top, the stack holds the member index, the value, the member count,
					// then that many path operands. For example, with count 2 and stackTop 10, the
					// path sits at 5 and 6 and stackTop becomes 5.
					stackTop -= memberCount+3;
					int operandStart = stackTop;
					ScriptValue target;
					// Negative slots select the local-value or global table.
					if (receiverSlot < 0)
					{
						// Slot -1 selects the local-value table shared with cloned children; any
						// other negative slot selects the globals. The first path operand is the
						// table key, and a missing key is created empty.
						ValueTable values = receiverSlot == -1 ? localValues : globals;
						target = globalSlot(values, operandStack[operandStart].asString()).dereference();
						if (memberCount == 1)
						{
							target.setMemberInt(assignValue, memberIndex);
							break;
						}
						operandStart++;
						memberCount--;
					}
					else
					{
						target = locals[localBase+receiverSlot].dereference();
					}
					applyOperands(target, operandStart, memberCount).setMemberInt(assignValue, memberIndex);
					break;
				}
				case 8: // ASSIGN_MEMBER
				{
					int receiverSlot = operand;
					ScriptValue assignValue = operandStack[stackTop-1];
					int memberCount = operandStack[stackTop-2].asInt();
					stackTop -= memberCount+2;
					int operandStart = stackTop;
					ScriptValue target;
					if (receiverSlot < 0)
					{
						ValueTable values = receiverSlot == -1 ? localValues : globals;
						target = globalSlot(values, operandStack[operandStart].asString()).dereference();
						if (memberCount == 1)
						{
							target.assign(assignValue);
							break;
						}
						operandStart++;
						memberCount--;
					}
					else
					{
						target = locals[localBase+receiverSlot].dereference();
					}
					applyOperands(target, operandStart, memberCount).assign(assignValue);
					break;
				}
				case 11: // STORE_INT
				{
					stackTop -= 2;
					ScriptValue slot = locals[localBase+operand];
					if (slot.type == 6) slot = slot.dereference();
					// The value sits below the index; both are popped.
					slot.setMemberInt(operandStack[stackTop], operandStack[stackTop+1].number);
					break;
				}
				case 7: // STORE_VALUE
				{
					stackTop--;
					ScriptValue slot = locals[localBase+operand];
					if (slot.type == 6) slot = slot.dereference();
					slot.assign(operandStack[stackTop]);
					break;
				}
				// Unlike STORE_VALUE, this does not follow a type 6 reference; it overwrites the
				// slot itself.
				case 22: // STORE
					stackTop--;
					locals[localBase+operand].assign(operandStack[stackTop]);
					break;

				case 21: // CALL_ADDRESS
				{
					ScriptValue address = callFromStack(operand);
					operandStack[stackTop].bind(address);
					stackTop++;
					break;
				}
				case 13: // CALL_FUNCTION
				{
					// The local offset is popped first. The name's final digit separately gives
					// how many stack values the callee takes.
					int localOffset = operandStack[--stackTop].asInt();
					String functionName = stringConstants[operand];
					int arity = lastDigit(functionName);
					// Some calls take their real function name from the first argument; the
					// argument is then removed from the stack.
					String resolved = resolveName(functionName, arity);
					if (resolved != null)
					{
						functionName = resolved;
						arity--;
					}
					messages.push(functionName);
					CompiledFunction function = executeBuiltin(functionName, arity);
					if (function == null)
					{
						messages.pop();
						break;
					}
					deferredScripts.push(null);
					try
					{
						// Save the caller's complete register window. Returning copies the
						// value currently on top of the callee's stack into the caller's new top.
						CallFrame frame = frames[frameDepth];
						frame.function = currentFunction;
						frame.returnPc = pc;
						frame.localBase = localBase;
						// The saved stack top excludes the arguments, so on return they are
						// dropped and the result takes their place.
						frame.stackTop = stackTop - arity;
						frameDepth = frameDepth+1;
					}
					catch(IndexOutOfBoundsException e)
					{
						// frames has a fixed length, so nesting deeper than its size surfaces as
						// this script error.
						throw new ScriptException(3, "Function stack overflow");
					}
					// The callee's locals start the given number of slots above the caller's.
					currentFunction = function;
					// Advances by the popped local offset, not by the name's digit. The two can
					// differ after resolveName drops an argument.
					localBase = localBase+localOffset;
					stringConstants = currentFunction.stringConstants;
					intConstants = currentFunction.intConstants;
					code = currentFunction.code;
					pc = 0;
					break;
				}
				case 14: // RETURN
				{
					// A return at depth zero ends the entry function; execute then reports
					// completion.
					if (frameDepth <= 0)
					{
						pc = code.length;
						break;
					}
					messages.pop();
					frameDepth = frameDepth-1;
					CallFrame frame = frames[frameDepth];
					currentFunction = frame.function;
					localBase = frame.localBase;
					pc = frame.returnPc;
					// Example: the caller's stackTop was 7 with 2 arguments, so 5 was saved. If
					// the callee ends at 9, the value at 8 is copied to 5 and stackTop becomes 6.
					int returnStackTop = frame.stackTop + 1;
					if (stackTop != returnStackTop) operandStack[returnStackTop-1].assign(operandStack[stackTop-1]);
					stackTop = returnStackTop;
					stringConstants = currentFunction.stringConstants;
					intConstants = currentFunction.intConstants;
					code = currentFunction.code;
					// Script threads are released once their entry function returns.
					ScriptInstance script = (ScriptInstance)deferredScripts.pop();
					if (script != null) script.destroy();
					break;
				}
				case 19: // CREATE_MEMBER
				{
					stackTop--;
					ScriptValue target = operandStack[stackTop-1];
					target.setMemberInt(operandStack[stackTop], operand);
					break;
				}

				case 6: // CALL_VALUE
				{
					ScriptValue value = callFromStack(operand);
					operandStack[stackTop].assign(value);
					stackTop++;
					break;
				}

				case 23: // ADD_ELEMENT
				{
					ScriptValue list = locals[localBase+operand];
					if (list.type == 6) list = list.dereference();
					ObjectList objects = (ObjectList)list.value;
					if (objects == null)
					{
						objects = new ObjectList();
						list.setList(objects);
					}
					objects.add(new ScriptValue(operandStack[--stackTop]));
					break;
				}

				case 18: // UNARY_OP
				{
					ScriptValue value = operandStack[stackTop-1];
					int operator = operand;
					// Operator 10 flips a type 1 value between 0 and 1 and turns type 0 into type
					// 1 holding 1. Operator 15 negates only type 2. Anything else is rejected.
					if (operator == 10 && value.type == 1)
					{
						value.number = value.number != 0 ? 0 : 1;
					}
					else if (operator == 10 && value.type == 0)
					{
						value.type = 1;
						value.number = 1;
					}
					else if (operator == 15 && value.type == 2)
					{
						value.number = -value.number;
					}
					else throw new ScriptException(
						3,
						"Invalid operation "+ScriptValue.operatorName(operator));
					break;
				}

				case 10:
					operandStack[stackTop].increment();
					stackTop++;
					break;

				case 15: // JUMP_IF_FALSE_CONSUME
				{
					stackTop--;
					ScriptValue condition = operandStack[stackTop];
					if (!condition.isTrue()) pc = word >> 5;
					break;
				}

				default:
					throw new ScriptException(2, "Invalid command "+(word & 31));
			}
		}
		return pc >= code.length;
	}

    private ScriptValue callFromStack(int operand)
	{
		int operandCount = operandStack[stackTop-1].number;
		// The count on top covers the path operands below it; the count slot itself is popped too.
		stackTop -= operandCount+1;
		int operandStart = stackTop;
		ScriptValue target;
		if (operand < 0)
		{
			ValueTable values = operand == -1 ? localValues : globals;
			target = globalSlot(values, (String)operandStack[operandStart].value).dereference();
			if (operandCount == 1) return target;
			operandStart++;
			operandCount--;
		}
		else target = locals[localBase+operand].dereference();
		return applyOperands(target, operandStart, operandCount);
	}

    private ScriptValue applyOperands(ScriptValue target, int operandStart, int operandCount)
	{
		for(int i = 0; i < operandCount; i++)
		{
			ScriptValue operand = operandStack[operandStart+i];
			ScriptValue member = target.lookupMember(operand, symbolTable);
			// A missing member is created and then looked up again, so even reading a path adds
			// entries to the target.
			if (member == null)
			{
				// String operands are resolved through the target's symbol entry. A list with no
				// symbol (index -1) keeps them as given.
				if (operand.type == 3 && target.number != -1)
				{
					// target.number is the symbol index stored by the builtin that turns a slot
					// into a type 5 list.
					SymbolEntry symbol = (SymbolEntry)symbolTable.get(target.number);
					resultSlot.setString(symbol.resolve((String)operand.value));
					target.setMember(resultSlot, null);
				}
				else target.setMember(operand, null);
				member = target.lookupMember(operand, symbolTable);
			}
			target = member;
		}
		return target.dereference();
	}

    // Calls in this hash range take their real function name from the first argument, suffixed
	// with the remaining argument count; that argument is removed from the stack.
    private String resolveName(String name, int arity)
	{
		int hash = name.hashCode();
		// Only the nine hashes in this range qualify.
		if (hash < -1442983381 || hash > -1442983373) return null;
		String base = (String)operandStack[stackTop-arity].value;
		nameBuffer.append(base).append('_').append(arity-1);
		String resolved = nameBuffer.toString();
		nameBuffer.setLength(0);
		// Shifts the remaining arguments down one slot over the name argument. For example, stack
		// ["Foo", a, b] with arity 3 yields name "Foo_2" and stack [a, b].
		for(int i = arity; i > 0; i--)
		{
			operandStack[stackTop-i].assign(operandStack[stackTop-i+1]);
		}
		stackTop--;
		return resolved;
	}

    // Returns the script function with this name; otherwise runs a builtin or host call, pushes
	// its result and returns null.
    private CompiledFunction executeBuiltin(String function, int argumentsPopped)
	{
		CompiledFunction compiledFunction = (CompiledFunction)functionTable.get(function);
		if (compiledFunction != null) return compiledFunction;
		ScriptValue[] callArgs;
		// Argument arrays are static, so their contents are replaced by the next builtin call.
		// Nine slots cover the largest single-digit arity.
		if (this == sharedRoot) callArgs = rootArgs;
		else callArgs = scratchArgs;
		// Pop the arguments into reusable argument slots.
		stackTop -= argumentsPopped;
		for(int i = 0; i < argumentsPopped; i++)
		{
			callArgs[i].assign(operandStack[stackTop+i]);
		}
		ScriptValue result;
		// Builtins are dispatched by function-name hash. Their names end in the argument count.
		switch(function.hashCode())
		{
			case 1264181185:
			{
				result = resultSlot;
				resultSlot.setBoolean(functionTable.get(function) != null);
				break;
			}
			case 1600144837:
			{
				ScriptValue variableSlot = callArgs[0].dereference();
				String variableName = callArgs[1].asString();
				int symbolIndex = symbolTable.indexOfName(variableName);
				if (variableSlot.type != 5)
				{
					variableSlot.type = 5;
					variableSlot.value = new ObjectList();
				}
				// The symbol index kept in number is what applyOperands later uses to resolve
				// string members of this list.
				variableSlot.number = symbolIndex;
				result = null;
				break;
			}
			case -232486942:
			{
				result = resultSlot;
				nameBuffer.setLength(0);
				nameBuffer.append(allInstances.size()).append(',');
				nameBuffer.append(globals.size()).append(',');
				nameBuffer.append(localValues.size());
				resultSlot.setString(nameBuffer.toString());
				nameBuffer.setLength(0);
				break;
			}
			case 1541639476:
				// Rounds to the nearest whole tick. For example, with a setting of 20 and an
				// argument of 125, (2500 + 500) / 1000 = 3 ticks.
				sleepTicks = (Settings.getInt("PerSecondFrame") * callArgs[0].asInt()+500)/1000;
				result = null;
				break;
			case -615940233:
				for(int i = 0; i < allInstances.size(); i++)
				{
					ScriptInstance other = (ScriptInstance)allInstances.get(i);
					if (other.host == host && other != this) other.pause();
				}
				result = null;
				break;
			case -771474776:
				for(int i = 0; i < allInstances.size(); i++)
				{
					ScriptInstance other = (ScriptInstance)allInstances.get(i);
					if (other.host == host && other != this) other.resume();
				}
				result = null;
				break;
			case -615940232:
				((ScriptInstance)callArgs[0].getObject()).pause();
				result = null;
				break;
			case -771474775:
				((ScriptInstance)callArgs[0].getObject()).resume();
				result = null;
				break;
			case -2060038241:
				if (parent != null)
				{
					ownerChain.remove(this);
				}
				result = null;
				break;
			case -240364744:
				if (this != ownerChain.current())
				{
					ownerChain.remove(this);
					ownerChain.push(this);
				}
				result = null;
				break;
			case 464674174:
				if (callArgs[0].getObject() instanceof ScriptInstance) ((ScriptInstance)callArgs[0].getObject()).destroy();
				result = null;
				break;
			case -906673664:
			case -906673663:
			case -906673662:
			case -906673661:
			case -906673660:
			case -906673659:
			case -906673658:
			case -906673657:
			case -906673656:
				result = resultSlot;
				resultSlot.setObject(spawnChild(function, callArgs));
				break;
			case -791767488:
			case -791767487:
			case -791767486:
			case -791767485:
			case -791767484:
			case -791767483:
			case -791767482:
			case -791767481:
			case -791767480:
			{
				ScriptInstance scopedChild = spawnChild(function, callArgs);
				// Replaces the entry pushed for the current call. The new child is therefore
				// destroyed when the calling function returns, and a second spawn in the same call
				// destroys the first.
				ScriptInstance previousScoped = (ScriptInstance)deferredScripts.pop();
				if (previousScoped != null) previousScoped.destroy();
				deferredScripts.push(scopedChild);
				result = resultSlot;
				resultSlot.setObject(scopedChild);
				break;
			}
			case -1893054355:
			{
				ScriptValue list = callArgs[0];
				ScriptValue element = callArgs[1];
				if (list.type == 5) ((ObjectList)list.value).push(new ScriptValue(element));
				result = null;
				break;
			}
			case -448178345:
			{
				result = resultSlot;
				ScriptValue list = callArgs[0];
				ScriptValue index = callArgs[1];
				ScriptValue object = list.type == 5 ? (ScriptValue)((ObjectList)list.value).removeAt(index.number) : null;
				resultSlot.assign(object);
				break;
			}
			case 77299107:
			{
				result = resultSlot;
				ScriptValue list = callArgs[0];
				ScriptValue object = list.type == 5 ? (ScriptValue)((ObjectList)list.value).pop() : null;
				resultSlot.assign(object);
				break;
			}
			case 2001045816:
			{
				result = resultSlot;
				ScriptValue list = callArgs[0];
				int size = 0;
				switch(list.type)
				{
					case 5: size = ((ObjectList)list.value).size(); break;
					case 3: size = ((String)list.value).length(); break;
				}
				resultSlot.setInt(size);
				break;
			}
			case 606431309:
			{
				ScriptValue list = callArgs[0];
				ScriptValue index = callArgs[1];
				ScriptValue element = callArgs[2];
				if (list.type != 5)
				{
					list.type = 5;
					list.number = -1;
					list.value = new ObjectList();
				}
				((ObjectList)list.value).insertAt(index.number, new ScriptValue(element));
				result = null;
				break;
			}
			case 2004637079:
			{
				String scriptName = callArgs[0].asString();
				CompiledScript unloadScript = (CompiledScript)scriptCache.get(scriptName);
				if (unloadScript != null)
				{
					unloadScript.refCount--;
					System.out.println(unloadScript.refCount);
					Enumeration enumeration = new TableEnumerator(functionTable, false);
					ObjectList toRemove = new ObjectList();
					while(enumeration.hasMoreElements())
					{
						CompiledFunction entry = (CompiledFunction)enumeration.nextElement();
						if (entry.owner == null) continue;
						if (entry.owner.equals(scriptName)) toRemove.add(entry.name);
					}
					for(int i = 0; i < toRemove.size(); i++)
					{
						memoryEstimate -= 44;
						MemoryMonitor.release(44);
						functionTable.remove(toRemove.get(i));
					}
					System.gc();
				}
				result = null;
				break;
			}
			case 1252859529:
				sleepTicks = 1;
				result = null;
				break;
			case 1252859530:
				sleepTicks = callArgs[0].asInt();
				result = null;
				break;
			case 557520195:
			{
				int symbolSlot = symbolTable.indexOfName(callArgs[0].asString());
				if (symbolSlot == -1) symbolTable.add(new SymbolEntry(callArgs[0].asString(), callArgs[1].asString()));
				result = null;
				break;
			}
			// These sizes are consumed by the next child constructed, whichever instance creates
			// it.
			case 168237322:
				pendingFrameCount = callArgs[0].asInt();
				pendingStackCount = callArgs[1].asInt();
				pendingLocalCount = callArgs[2].asInt();
				result = null;
				break;
			case 205528677:
			{
				String scriptName = callArgs[0].asString();
				registerFunctions(scriptName, false);
				ScriptValue nestedValue = getGlobal(scriptName);
				if (nestedValue != null && nestedValue.asString() != null)
				{
					registerFunctions(nestedValue.asString(), true);
				}
				result = null;
				break;
			}
			case -526561474:
				result = resultSlot;
				if (callArgs[0].getType() != 3)
				{
					resultSlot.setString(String.valueOf(callArgs[0].asInt()));
				}
				else resultSlot.setString(callArgs[0].asString());
				break;
			case 86957174:
			{
				result = resultSlot;
				if (callArgs[0].getType() != 2)
				{
					resultSlot.setInt(Integer.parseInt(callArgs[0].asString()));
				}
				else resultSlot.setInt(callArgs[0].asInt());
				break;
			}
			case -611829181:
			{
				result = resultSlot;
				resultSlot.setString(callArgs[0].toText());
				break;
			}
			case 1256577949:
			{
				result = resultSlot;
				if (callArgs[0].asInt() != -1) resultSlot.setString(((SymbolEntry)symbolTable.get(callArgs[0].asInt())).name);
				else resultSlot.setString("none");
				break;
			}
			default:
				// Other names are passed to the host.
				if (host != null) result = host.invoke(this, function, callArgs);
				else result = null;
				break;
		}
		operandStack[stackTop].assign(result);
		stackTop++;
		return null;
	}

    private void registerFunctions(String scriptName, boolean replaceExisting)
	{
		// Load the compiled script's functions and add them to the current table.
		CompiledScript registered = (CompiledScript)scriptCache.get(scriptName);
		if (registered == null)
		{
			registered = CompiledScript.load(scriptName);
			scriptCache.add(registered);
		}
		registered.refCount++;
		for(int i = 0; i < registered.names.length; i++)
		{
			CompiledFunction existing = (CompiledFunction)functionTable.get(registered.names[i]);
			// Without replacement, functions that have no owner are kept as they are. Every other
			// entry is overwritten and tagged with this script's name so the unload builtin can
			// remove it.
			if (existing != null && existing.owner == null && !replaceExisting) continue;
			if (existing == null)
			{
				// Only names new to the table add to the estimate, 44 per entry, matching the
				// release done per removed function.
				memoryEstimate += 44;
				MemoryMonitor.allocate(44);
			}
			String existingOwner = existing == null ? null : existing.owner;
			String owner;
			// With replacement, the overwritten entry's owner is kept, or stays null for a new
			// name.
			if (replaceExisting) owner = existingOwner;
			else owner = scriptName;
			String functionName = registered.names[i];
			CompiledFunction function = new CompiledFunction(
				this,
				owner,
				functionName,
				registered.stringConstants[i],
				registered.intConstants[i],
				registered.code[i]);
			functionTable.put(functionName, function);
		}
		System.gc();
	}

	private static ScriptValue globalSlot(ValueTable values, String name)
	{
		ScriptValue value = (ScriptValue)values.get(name);
		if (value == null)
		{
			value = new ScriptValue();
			values.put(name, value);
		}
		return value;
	}

    // Creates a child instance and starts the function named by the first argument with the
    // remaining arguments.
    private ScriptInstance spawnChild(String functionName, ScriptValue[] callArgs)
	{
		// The shared root only executes on behalf of another instance, so the instance that
		// invoked call() becomes the parent.
		ScriptInstance parent = this == sharedRoot ? activeInstance : this;
		ScriptInstance child = new ScriptInstance(parent);
		// Example: a name ending in 3 with arguments ["Foo", x, y] starts "Foo_2" with arguments
		// [x, y].
		int childArgumentCount = lastDigit(functionName)-1;
		// Entry name is the first argument plus the remaining argument count.
		nameBuffer.append((String)callArgs[0].value).append('_').append(childArgumentCount);
		String entryName = nameBuffer.toString();
		nameBuffer.setLength(0);
		// Remove first argument
		for(int i = 0; i < childArgumentCount; i++)
		{
			callArgs[i].assign(callArgs[i+1]);
		}
		parent.children.add(child);
		allInstances.add(child);
		child.runFunction(entryName, callArgs);
		return child;
	}

    public final int[] getSizes()
	{
		ScriptInstance root = getRoot();
		return new int[] {root.frames.length, root.operandStack.length, root.locals.length};
	}

	public final ScriptInstance getRoot()
	{
		ScriptInstance root = this;
		while(root.parent != null) root = root.parent;
		return root;
	}

	public static ObjectList getCurrentMessages()
	{
		// Returns the messages of the instance most recently run by runAllScripts.
		return currentScript.messages;
	}

	public static int getOpCount() { return opCount; }
	public static ScriptValue getGlobal(String variableName) { return (ScriptValue)globals.get(variableName); }
	public static void clearGlobal(String variableName) { globals.remove(variableName); }

	public static void setGlobal(String variableName, ScriptValue value)
	{
		ScriptValue globalValue = (ScriptValue)globals.get(variableName);
		if (globalValue == null) globals.put(variableName, new ScriptValue(value));
		else globalValue.assign(value);
	}

	public static boolean runAllScripts()
	{
		boolean removed = false;
		opCount = 0;
		for(int i = 0; i < allInstances.size(); i++)
		{
			ScriptInstance script = (ScriptInstance)allInstances.get(i);
			// Dead instances are removed here, not in destroy. An instance destroyed during this
			// pass is dropped on a later pass.
			if (!script.alive)
			{
				allInstances.removeAt(i);
				i--;
				removed = true;
			}
			else if (script.started)
			{
				if (!script.paused)
				{
					// Sleep is counted down after each tick.
					currentScript = script;
					if (script.execute()) script.destroy();
					// The count drops only after an unpaused tick, so one tick is consumed per
					// call while sleeping.
					if (script.sleepTicks > 0) script.sleepTicks--;
				}
			}
		}
		if (removed) System.gc();
		// True once no instances remain, dead ones included until they are removed.
		return allInstances.size() == 0;
	}

	public final boolean isActive()
	{
		// An instance outside the owner chain counts as active only if one of its ancestors is at
		// the top of the chain.
		if(ownerChain.indexOf(this) == -1)
		{
			for(ScriptInstance parent = this.parent; parent != null; parent = parent.parent)
			{
				if(parent == ownerChain.current())
				{
					return true;
				}
			}
		}
		else if(this == ownerChain.current())
		{
			return true;
		}
		return false;
	}

	public final boolean equals(Object other)
	{
		return this == other;
	}
}
