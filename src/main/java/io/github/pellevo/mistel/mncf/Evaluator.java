package io.github.pellevo.mistel.mncf;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

/**
 * Evaluates a file against a runtime snapshot: which build the game is, which
 * cheats can be realized and how, and which of them are switched on.
 */
public final class Evaluator {

  private Evaluator() {}

  /**
   * Runtime snapshot → build key. With a declared build there is only the
   * check; otherwise the first build whose modules all match.
   */
  public static String identify(MncfFile file, Runtime runtime) {
    if (runtime.build() != null) {
      // A declared build is never matched by modules; an unknown declared build yields null.
      return file.builds().containsKey(runtime.build()) ? runtime.build() : null;
    }
    for (Build build : file.builds().values()) {
      boolean matches =
          build.modules().entrySet().stream()
              .allMatch(
                  entry -> {
                    Module module = runtime.modules().get(entry.getKey());
                    // A runtime module without an id never matches, so that build is skipped.
                    return module != null
                        && module.id() != null
                        && file.platform().moduleIdMatches(entry.getValue(), module.id());
                  });
      if (matches) return build.key();
    }
    return null;
  }

  /** The whole evaluation. */
  public static Evaluation evaluate(MncfFile file, Runtime runtime) {
    return evaluate(file, runtime, Choices.none());
  }

  public static Evaluation evaluate(MncfFile file, Runtime runtime, Choices choices) {
    return load(file, runtime, choices != null ? choices : Choices.none(), new HashMap<>())
        .evaluation;
  }

  /**
   * The search cache is shared by every cheat of one load, so each distinct pattern, module and
   * section is scanned at most once.
   */
  static Loaded load(
      MncfFile file, Runtime runtime, Choices choices, Map<SearchKey, List<Long>> searches) {
    // The build may be null. Build-keyed offsets and raw entries then cannot be used.
    String build = identify(file, runtime);

    // Own facts first — file level, then the cheat.
    Map<String, Result> own = new LinkedHashMap<>();
    for (Cheat cheat : file.cheats()) {
      own.put(cheat.id(), ownResult(file, cheat, runtime, build, choices, searches));
    }

    Map<String, Result> relations = relations(file, own);
    List<String> on = switchStates(file, relations, choices, runtime);

    List<CheatResult> results = new ArrayList<>();
    for (Cheat cheat : file.cheats()) {
      Result result = relations.get(cheat.id());
      results.add(
          new CheatResult(result.id, result.state, result.reason, result.uses, result.ops));
    }
    return new Loaded(new Evaluation(build, results), on, own);
  }

  /**
   * The facts a cheat has before the switch logic: either the file already
   * blocks it, or it is implemented through the core or a raw form can be
   * used.
   */
  static Result ownResult(
      MncfFile file,
      Cheat cheat,
      Runtime runtime,
      String build,
      Choices choices,
      Map<SearchKey, List<Long>> searches) {
    String blocked = fileReason(file, runtime);
    if (blocked != null) return refused(cheat.id(), blocked);
    if (cheat.problem() != null) return refused(cheat.id(), cheat.problem());
    // An empty arch from the runtime counts as none and falls back to the file's first listed
    // architecture.
    String arch =
        runtime.arch() != null && !runtime.arch().isEmpty()
            ? runtime.arch()
            : file.platform().archs().get(0);
    return cheat(file, cheat, runtime, build, arch, choices, searches);
  }

  /** File-level refusal reasons, in checking order. */
  private static String fileReason(MncfFile file, Runtime runtime) {
    // Game ids compare case-insensitively; a runtime without a game id skips that part.
    if (!file.platform().name().equals(runtime.platform())
        || (runtime.gameId() != null
            && !Py.lower(runtime.gameId()).equals(Py.lower(file.gameId())))) {
      return "game-mismatch";
    }
    // signature check: invalid/revoked → hard fail
    String signature = file.signature().result();
    // Only these two results fail; any other signature result passes.
    if (signature.equals("invalid") || signature.equals("revoked")) return "signature";
    for (String extension : file.requiredExtensions()) {
      if (!runtime.extensions().contains(extension)) return "extension-missing:" + extension;
    }
    return null;
  }

  private static boolean byBytes(Model.Override override, Runtime runtime, String arch) {
    return runtime.capabilities().contains("code-bytes")
        && override.expect != null
        && Encode.hasStub(arch);
  }

  /** The features a cheat uses, in the order of {@code Mncf.FEATURES}. */
  public static List<String> uses(Cheat cheat) {
    int whens = 0;
    boolean overrides = false;
    for (Model.Op op : cheat.ops()) {
      if (op instanceof Model.Condition) whens++;
      overrides |= op instanceof Model.Override;
    }
    Set<String> used = new HashSet<>();
    // "on" is the default run mode and is not reported as a feature.
    if (!"on".equals(cheat.run())) used.add("run." + cheat.run());
    if (cheat.hold() != null) used.add("hold");
    if (cheat.toggle() != null) used.add("toggle");
    if (cheat.press() != null) used.add("press");
    if (whens > 0) {
      used.add("when");
      if (whens > 1) used.add("when.many");
      if ("any".equals(cheat.match())) used.add("match.any");
      if ("enter".equals(cheat.trigger())) used.add("trigger.enter");
      // match, trigger and interval only count as features when the cheat has a condition.
      if (cheat.interval() != 1) used.add("interval");
    }
    if (overrides) used.add("override");
    List<String> result = new ArrayList<>();
    // Output follows Mncf.FEATURES order, so the first unsupported feature reported below is
    // deterministic. Names not in that list are dropped.
    for (String feature : Mncf.FEATURES) {
      if (used.contains(feature)) result.add(feature);
    }
    return result;
  }

  private static Result cheat(
      MncfFile file,
      Cheat cheat,
      Runtime runtime,
      String build,
      String arch,
      Choices choices,
      Map<SearchKey, List<Long>> searches) {
    List<String> features = uses(cheat);
    // features the runtime declares unsupported refuse the cheat
    for (String feature : features) {
      if (runtime.unsupported().contains(feature)) {
        return refused(cheat.id(), "runtime:unsupported:" + feature);
      }
    }

    // Core or extension first, raw after. Pointer derefs and conditions need
    // guest-read, writes guest-write, patches code-bytes and, with an
    // encoding, arm64-imm/1, reads display, overrides without a byte stub
    // code-hook.
    List<String> buttonNeeds =
        cheat.hold() != null || cheat.toggle() != null || cheat.press() != null
            ? Collections.singletonList("buttons")
            : Collections.emptyList();
    List<String> neededCapabilities = new ArrayList<>();
    List<String> neededExtensions = new ArrayList<>();
    for (Model.Op op : cheat.ops()) {
      boolean path = op.location().hasPath();
      boolean guarded = op instanceof Model.Condition;
      // A condition comparing against another place must read that place too, through its path if
      // it has one.
      if (guarded && ((Model.Condition) op).value instanceof Model.Place) {
        path |= ((Model.Place) ((Model.Condition) op).value).at.hasPath();
      }
      if (path || guarded || op instanceof Model.Read) {
        neededCapabilities.add("guest-read");
      }
      if (op instanceof Model.Write) {
        neededCapabilities.add("guest-write");
      }
      if (op instanceof Model.Patch) {
        neededCapabilities.add("code-bytes");
        if (((Model.Patch) op).encode != null) neededExtensions.add("arm64-imm/1");
      }
      if (op instanceof Model.Read) {
        neededCapabilities.add("display");
      }
      // A byte-stub override needs no hook; byBytes already requires code-bytes to be present.
      if (op instanceof Model.Override && !byBytes((Model.Override) op, runtime, arch)) {
        neededCapabilities.add("code-hook");
      }
    }
    neededCapabilities.addAll(buttonNeeds);
    List<String> missingCapabilities = new ArrayList<>();
    // Walking Mncf.CAPABILITIES fixes the order of missing capabilities, and duplicates in
    // neededCapabilities collapse.
    for (String capability : Mncf.CAPABILITIES) {
      if (neededCapabilities.contains(capability)
          && !runtime.capabilities().contains(capability)) {
        missingCapabilities.add(capability);
      }
    }
    List<String> missingExtensions = new ArrayList<>();
    for (String extension : neededExtensions) {
      if (!runtime.extensions().contains(extension)) missingExtensions.add(extension);
    }

    // A raw entry is usable when raw/1 is there, its build is the current
    // one and it is understandable to the runtime.
    boolean rawUsable = false;
    if (runtime.extensions().contains("raw/1")) {
      // Usable means raw/1 plus at least one entry in a known syntax, for any build. This
      // separates "extension-missing:raw/1" from "build-unknown" below.
      for (Model.Raw raw : cheat.raw()) rawUsable |= runtime.rawSyntaxes().contains(raw.syntax);
    }
    Model.Raw workingRaw = null;
    for (Model.Raw raw : cheat.raw()) {
      // The first suitable entry in file order wins. With a null build no entry matches.
      if (rawUsable && raw.build.equals(build) && runtime.rawSyntaxes().contains(raw.syntax)) {
        workingRaw = raw;
        break;
      }
    }

    // A raw form brings its own ops, so only the button capability is still needed to drive it.
    List<String> missingRawDriving = new ArrayList<>();
    for (String capability : buttonNeeds) {
      if (!runtime.capabilities().contains(capability)) missingRawDriving.add(capability);
    }

    // which form applies, and what when nothing does
    if (!cheat.coreOps().isEmpty()) {
      // The core form is preferred whenever all its needs are met.
      if (missingCapabilities.isEmpty() && missingExtensions.isEmpty()) {
        return core(file, cheat, runtime, build, arch, choices, searches);
      }
      // the core cannot be used — fall back to raw when that can be used
      if (workingRaw != null && missingRawDriving.isEmpty()) {
        return raw(cheat, workingRaw);
      }
      // no fallback possible: this, not the buttons, is what blocks
      String reason =
          !missingCapabilities.isEmpty()
              ? "capability-missing:" + missingCapabilities.get(0)
              : "extension-missing:" + missingExtensions.get(0);
      return refused(cheat.id(), reason);
    }

    // raw-only cheat: a raw entry is its whole implementation
    if (!rawUsable) {
      return refused(cheat.id(), "extension-missing:raw/1");
    }
    if (!missingRawDriving.isEmpty()) {
      return refused(cheat.id(), "capability-missing:" + missingRawDriving.get(0));
    }
    if (workingRaw == null) return refused(cheat.id(), "build-unknown");
    return raw(cheat, workingRaw);
  }

  private static Result refused(String id, String reason) {
    return new Result(id, "refused", reason, "", Collections.emptyList());
  }

  static Result refusedResult(String id, String reason) {
    return refused(id, reason);
  }

  /** The raw form of a cheat: the entry's code in its syntax for its build. */
  private static Result raw(Cheat cheat, Model.Raw entry) {
    ResolvedOp.Builder builder = new ResolvedOp.Builder("raw");
    builder.syntax = entry.syntax;
    builder.build = entry.build;
    builder.code = entry.code;
    // Every result starts "off"; switchStates sets the final state.
    Result result = new Result(cheat.id(), "off", "", "raw", Collections.singletonList(builder.done()));
    result.rawEntry = entry;
    return result;
  }

  /** The current value; out-of-range or mistyped choices → hard fail. */
  private static Object value(Cheat cheat, Model.ValueRef ref, Choices choices) throws Refused {
    ValueSpec spec = cheat.values().get(ref.name);
    String key = cheat.id() + "." + ref.name;
    // An unchosen value takes the spec default, which is not checked against the spec.
    if (!choices.values().containsKey(key)) return spec.defaultValue();
    Object value = choices.values().get(key);
    if (!misfit(spec, value).isEmpty()) throw new Refused("value-out-of-range");
    return value;
  }

  /**
   * The reason a chosen value contradicts a value's type or declared bounds,
   * empty when it fits. {@link #value} refuses on it.
   */
  static String misfit(ValueSpec spec, Object value) {
    boolean valid;
    // Checked in the order type, range, choice, so the first failing rule is the one reported.
    // Example: 300 for an int with max 255 gives "range".
    if (spec.type().equals("bool")) {
      valid = value instanceof Boolean;
    } else if (Values.isFloatType(spec.type())) {
      valid = Values.isNumber(value) && !Schema.isNan(value) && Values.fits(spec.type(), value);
    } else {
      valid = Values.isInt(value) && Values.fits(spec.type(), value);
    }
    if (!valid) return "type";
    // && binds tighter than ||: either bound may fail independently.
    if (spec.min() != null && Values.less(value, spec.min())
        || spec.max() != null && Values.less(spec.max(), value)) return "range";
    if (spec.choices() != null && !spec.choices().containsKey(value)) return "choice";
    return "";
  }

  /** The chosen value; null when it contradicts the spec. */
  static Object chosenValue(Cheat cheat, Model.ValueRef ref, Choices choices) {
    try {
      return value(cheat, ref, choices);
    } catch (Refused refused) {
      return null;
    }
  }

  /** Resolves the core ops and checks their preconditions. */
  private static Result core(
      MncfFile file,
      Cheat cheat,
      Runtime runtime,
      String build,
      String arch,
      Choices choices,
      Map<SearchKey, List<Long>> searches) {
    List<ResolvedOp> ops = new ArrayList<>();
    List<Plan> plans = new ArrayList<>();
    GuestMemory memory = runtimeMemory(runtime);
    boolean pathBroken = false;
    try {
      int index = 0;
      for (Model.Op op : cheat.ops()) {
        Plan plan = plan(file, cheat, index++, op, runtime, build, arch, choices, searches);
        plans.add(plan);
        List<Place> places = followAll(file.platform(), plan, memory);
        if (places == null) {
          // The path has not materialized in the guest memory yet; the op
          // is left unresolved. Its expects are not checked — these bytes
          // do not exist yet.
          ops.add(new ResolvedOp.Builder(plan.kind).done());
          // Later ops are still planned, so a later refusal still refuses the cheat. A broken path
          // turns into the "waiting" state in switchStates.
          pathBroken = true;
          continue;
        }
        if (plan.pathExpect) {
          // Through a path, the expect is checked at the followed target; a
          // patch may also find its new bytes there already.
          checkExpect(
              runtime, places.get(0), plan.expect, plan.kind.equals("patch") ? plan.data : null);
        }
        ops.add(plan.resolved(places));
      }
    } catch (Refused fail) {
      // One refused op refuses the whole cheat; ops resolved before it are dropped.
      return refused(cheat.id(), fail.reason);
    }
    Result result = new Result(cheat.id(), "off", "", "core", ops);
    result.pathBroken = pathBroken;
    result.plans = Collections.unmodifiableList(plans);
    return result;
  }

  /** The runtime, seen as guest memory that may be missing now and then. */
  static GuestMemory runtimeMemory(Runtime rt) {
    return new GuestMemory() {
      @Override
      public byte[] read(long address, int size) {
        return rt.read(address, size);
      }
    };
  }

  private static Plan plan(
      MncfFile file,
      Cheat cheat,
      int index,
      Model.Op op,
      Runtime runtime,
      String build,
      String arch,
      Choices choices,
      Map<SearchKey, List<Long>> searches)
      throws Refused {
    boolean bigEndian = file.platform().bigEndian();
    if (op instanceof Model.Patch) {
      Model.Patch patch = (Model.Patch) op;
      Target target =
          target(file, patch.at, runtime, build, patch.expect.length, searches);
      // The encoding runs against the current value; an impossible
      // encoding refuses.
      byte[] data;
      if (patch.encode != null) {
        Model.Encoding instruction = patch.encode;
        Object current =
            instruction.value instanceof Model.ValueRef
                ? value(cheat, (Model.ValueRef) instruction.value, choices)
                : instruction.value;
        data =
            Encode.arm64Imm(instruction.insn, instruction.width, instruction.rd, current);
        // An encoder returning null means the value cannot be encoded into the instruction.
        if (data == null) throw new Refused("value-out-of-range");
      } else {
        data = patch.bytes;
      }
      if (!target.hasPath()) {
        // check rewritten, then precondition expect; with a path the expect
        // is checked once the path is followed
        checkRewritten(runtime, target.base, patch.expect.length);
        checkExpect(runtime, target.base, patch.expect, data);
      }
      Plan plan = new Plan("patch", index, op, Collections.singletonList(target));
      plan.data = data;
      plan.expect = patch.expect;
      plan.pathExpect = target.hasPath();
      return plan;
    }
    if (op instanceof Model.Write) {
      Model.Write write = (Model.Write) op;
      boolean raw = write.type.equals("bytes");
      int size = raw ? ((byte[]) write.value).length : Values.typeSize(write.type);
      Target target = target(file, write.at, runtime, build, size, searches);
      byte[] data;
      byte[] expect;
      if (raw) {
        data = (byte[]) write.value;
        expect = (byte[]) write.expect;
      } else {
        Object current = write.value;
        if (current instanceof Model.ValueRef) {
          current = value(cheat, (Model.ValueRef) current, choices);
          // A bool enters as 0/1; encoding never meets a Boolean.
          if (current instanceof Boolean) current = ((Boolean) current ? 1L : 0L);
          // A chosen number that does not fit the type stops the write here.
          if (!Values.fits(write.type, current)) throw new Refused("value-out-of-range");
        }
        data = Values.encode(write.type, current, bigEndian);
        // The expect is encoded with the same type and byte order as the data, so both compare
        // byte for byte.
        expect = write.expect != null ? Values.encode(write.type, write.expect, bigEndian) : null;
      }
      Plan plan = new Plan("write", index, op, Collections.singletonList(target));
      plan.data = data;
      plan.expect = expect;
      plan.type = write.type;
      return plan;
    }
    if (op instanceof Model.Override) {
      Model.Override override = (Model.Override) op;
      Object overrideValue = override.value;
      Object current = overrideValue instanceof Model.ValueRef ? whole(value(cheat, (Model.ValueRef) overrideValue, choices)) : overrideValue;
      // Realized as a byte stub when the runtime can patch code, the op has
      // expect bytes and the architecture has a stub; otherwise as a hook.
      boolean patch = byBytes(override, runtime, arch);
      // Without a value the stub is built with 0.
      byte[] stub = patch ? Encode.stub(arch, override.action, current != null ? Values.bits(current) : 0) : null;
      // Without expect bytes the hooked function is probed for 4 readable bytes.
      int size = override.expect != null ? override.expect.length : 4;
      Target target = target(file, override.function, runtime, build, size, searches);
      if (patch) {
        // the stub must fit into the expect bytes; without a path the
        // anchor is checked now
        if (stub.length > override.expect.length) {
          // The reason blames a chosen value when one produced the oversized stub. Otherwise it
          // blames the file's expect.
          throw new Refused(override.value instanceof Model.ValueRef ? "value-out-of-range" : "invalid:override.expect");
        }
        if (!target.hasPath()) {
          checkRewritten(runtime, target.base, stub.length);
          checkExpect(runtime, target.base, override.expect, null);
        }
      }
      Plan plan = new Plan("override", index, op, Collections.singletonList(target));
      plan.data = stub;
      plan.expect = override.expect;
      plan.action = override.action;
      plan.value = current;
      // Only a byte stub has an anchor to check at the followed target.
      plan.pathExpect = patch && target.hasPath();
      return plan;
    }
    if (op instanceof Model.Read) {
      Model.Read read = (Model.Read) op;
      Target target = target(file, read.at, runtime, build, Values.typeSize(read.type), searches);
      Plan plan = new Plan("read", index, op, Collections.singletonList(target));
      plan.type = read.type;
      plan.label = read.label;
      return plan;
    }
    // `at` and a place operand resolve the same way — both are just locations.
    Model.Condition condition = (Model.Condition) op;
    List<Target> targets = new ArrayList<>();
    targets.add(target(file, condition.at, runtime, build, Values.typeSize(condition.type), searches));
    Object compareValue = condition.value;
    if (compareValue instanceof Model.ValueRef) {
      compareValue = value(cheat, (Model.ValueRef) compareValue, choices);
    } else if (compareValue instanceof Model.Place) {
      Model.Place compareAt = (Model.Place) compareValue;
      compareValue =
          target(file, compareAt.at, runtime, build, Values.typeSize(compareAt.type), searches);
      targets.add((Target) compareValue);
    }
    Plan plan = new Plan("when", index, op, Collections.unmodifiableList(targets));
    plan.type = condition.type;
    plan.value = compareValue;
    return plan;
  }

  /**
   * An override value as a whole number: a bool becomes 0/1, a double is
   * truncated and a non-finite one is refused.
   */
  private static Object whole(Object number) throws Refused {
    if (number instanceof Boolean) return ((Boolean) number) ? 1L : 0L;
    if (number instanceof Double) {
      double given = (Double) number;
      if (Double.isNaN(given) || Double.isInfinite(given)) {
        throw new Refused("value-out-of-range");
      }
      // The BigDecimal conversion is exact and toBigInteger truncates toward zero: 2.9 becomes 2
      // and -2.9 becomes -2.
      return Values.normalize(new BigDecimal(given).toBigInteger());
    }
    return number;
  }

  /** Overflow-safe check that {@code [offset, offset+size)} lies within {@code region}. */
  private static boolean inside(long offset, long size, long region) {
    // Unsigned comparison makes a negative offset count as huge, so it is outside. Subtracting
    // instead of adding avoids overflow in offset + size. Example: region 0x1000, offset 0xFF8
    // fits size 8 but not size 9.
    return Long.compareUnsigned(offset, region) <= 0
        && Long.compareUnsigned(region - offset, size) >= 0;
  }

  /** Resolves a location to its base place and the path that follows from it. */
  private static Target target(
      MncfFile file,
      Model.Location at,
      Runtime runtime,
      String build,
      int size,
      Map<SearchKey, List<Long>> searches)
      throws Refused {
    // With a path, the base holds a pointer; without one, the target itself.
    int step = file.platform().pointerSize();
    // With a path the base only has to hold one pointer of the platform's width. Without one it
    // must hold the whole target, so the bounds and readability checks below use this step.
    if (!at.hasPath()) step = size;
    Place base;
    if (at.kind.equals("address")) {
      base = new Place(at.address, null, null, null);
      // A plain address is only probed for readability of step bytes.
      if (runtime.read(at.address, step) == null) throw new Refused("outside");
    } else if (at.kind.equals("module")
        || at.kind.equals("module-builds")
        || at.kind.equals("pattern")) {
      Module module = runtime.modules().get(at.module);
      if (module == null) throw new Refused("module-unknown");
      long offset;
      boolean outside = false;
      if (at.kind.equals("module")) {
        offset = at.offset;
      } else if (at.kind.equals("module-builds")) {
        if (build == null || !at.offsets.containsKey(build)) {
          throw new Refused("build-unknown");
        }
        offset = at.offsets.get(build);
      } else {
        offset = search(module, at, searches) + at.offset;
        // A pattern hit plus a negative offset may land before the module start. That is refused
        // even when the module size is unknown.
        outside = at.offset < 0 && offset < 0;
      }
      if (outside || module.size() != null && !inside(offset, step, module.size())) {
        throw new Refused("outside");
      }
      // Module name and offset feed the rewritten check. The module itself lets checkExpect read
      // its image directly.
      base = new Place(module.base() + offset, at.module, offset, module);
    } else {
      long[] region = runtime.regionOrNull(at.region);
      if (region == null) throw new Refused("region-unknown");
      long offset;
      if (at.kind.equals("region")) {
        offset = at.offset;
      } else {
        if (build == null || !at.offsets.containsKey(build)) {
          throw new Refused("build-unknown");
        }
        offset = at.offsets.get(build);
      }
      // region[0] is the start address and region[1] the size.
      if (!inside(offset, step, region[1])) throw new Refused("outside");
      base = new Place(region[0] + offset, null, null, null);
    }
    return new Target(base, at.hasPath() ? at.path : null, size);
  }

  /**
   * What is really at a target. No path — the target itself; with a path,
   * each step reads a pointer of the platform's width and adds the offset
   * (masked to that width). A missing or zero pointer, or an unreadable end,
   * means the path is broken.
   */
  static Place follow(Platform platform, Target target, GuestMemory memory) {
    if (!target.hasPath()) return target.base;
    int width = platform.pointerSize();
    long address = target.base.address;
    // Eight-byte pointers need the explicit -1L, because Java masks a long shift count to six
    // bits. That makes 1L << 64 equal 1, and the mask would collapse to 0. A four-byte width gives
    // 0xFFFFFFFF.
    long mask = width >= 8 ? -1L : (1L << (width * 8)) - 1;
    for (long offset : target.path) {
      byte[] pointer = memory.read(address, width);
      // A zero pointer counts as not yet set up, the same as an unreadable one.
      if (pointer == null || isZero(pointer)) return null;
      // The sum wraps at the pointer width: on a four-byte platform, pointer 0xFFFFFFF0 plus
      // offset 0x20 gives 0x10, not 0x100000010.
      address = ((number(pointer, platform.bigEndian()) + offset) & mask);
    }
    // The end of the chain must be readable for the full target size.
    if (memory.read(address, target.size) == null) return null;
    return new Place(address, null, null, null);
  }

  /** The places of all the plan's targets — all of them must be there. */
  static List<Place> followAll(Platform platform, Plan plan, GuestMemory memory) {
    List<Place> places = new ArrayList<>();
    for (Target target : plan.targets) {
      Place place = follow(platform, target, memory);
      if (place == null) return null;
      places.add(place);
    }
    return places;
  }

  private static boolean isZero(byte[] bytes) {
    for (byte value : bytes) if (value != 0) return false;
    return true;
  }

  /**
   * At most eight bytes are used. Big-endian reads from the last byte: {0x12, 0x34} gives 0x1234,
   * little-endian gives 0x3412.
   */
  private static long number(byte[] bytes, boolean bigEndian) {
    int length = Math.min(bytes.length, 8);
    long value = 0;
    for (int index = 0; index < length; index++) {
      int part = bytes[bigEndian ? bytes.length - 1 - index : index] & 0xFF;
      value |= (long) part << (8 * index);
    }
    return value;
  }

  /** The pattern must occur exactly once in the module; searches are cached. */
  private static long search(
      Module module, Model.Location at, Map<SearchKey, List<Long>> searches) throws Refused {
    SearchKey key = new SearchKey(module, at.find, at.section);
    List<Long> found = searches.get(key);
    if (found == null) {
      // Two hits are enough to tell a unique pattern from an ambiguous one, so the scan stops
      // there. The cached list is only meaningful for that distinction.
      found = findAll(module, at.find, at.section, 2);
      searches.put(key, found);
    }
    if (found.isEmpty()) throw new Refused("pattern-not-found");
    if (found.size() > 1) throw new Refused("pattern-ambiguous");
    return found.get(0);
  }

  /**
   * All places where the pattern occurs, up to {@code limit}; 0 lists them
   * all.
   */
  public static List<Long> findAll(Module module, String pattern, String section, int limit) {
    int[] items = Values.parsePattern(pattern);
    if (items == null) throw new IllegalArgumentException("not a valid pattern: " + pattern);
    return findAll(module, items, section, limit);
  }

  /**
   * Boyer–Moore–Horspool over the item array, anchored on the longest
   * literal run: the skip table steps through the image by the anchor and
   * the pattern is verified around each anchor hit. The image is shared
   * read-only and split into independent ranges. Overlapping matches count
   * as occurrences.
   */
  static List<Long> findAll(Module module, int[] items, String section, int limit) {
    List<Long> result = new ArrayList<>();
    // Shared by every range of this call, so a start reached through overlapping ranges is
    // reported once. Workers only read it; adds happen after each range's workers finish.
    Set<Integer> seen = new HashSet<>();
    byte[] data = module.image();
    if (data == null) return result;

    // Anchor: the longest run of consecutive literal items.
    int anchorAt = 0;
    int anchorLength = 0;
    for (int index = 0; index < items.length; ) {
      // Negative items are wildcards and break a literal run.
      if (items[index] < 0) {
        index++;
        continue;
      }
      int start = index;
      while (index < items.length && items[index] >= 0) index++;
      if (index - start > anchorLength) {
        anchorLength = index - start;
        anchorAt = start;
      }
    }
    byte[] anchor = new byte[anchorLength];
    for (int index = 0; index < anchorLength; index++) {
      anchor[index] = (byte) items[anchorAt + index];
    }
    int[] shift = new int[256];
    Arrays.fill(shift, anchorLength);
    // The anchor's last byte is left out, so every shift stays at least 1. Example: anchor {0x01,
    // 0x02, 0x03} gives shift 2 for 0x01, 1 for 0x02 and 3 for any other byte.
    for (int index = 0; index < anchorLength - 1; index++) {
      shift[anchor[index] & 0xFF] = anchorLength - 1 - index;
    }

    for (long[] within : module.searchRanges(section)) {
      long offset = Math.max(0, Math.min(within[0], data.length));
      long end = Math.max(0, Math.min(within[1], data.length));
      // A range shorter than the pattern cannot hold a match. Offsets are clamped to the image
      // first.
      if (end - offset < items.length) continue; // nothing long enough fits
      // Scan positions are anchor starts, not match starts. A match starts at index - anchorAt.
      int lo = (int) offset + anchorAt;
      // The anchor position of the last match that still fits the range.
      int hi = (int) end - items.length + anchorAt;
      long length = hi - lo + 1L;
      int parts = Patterns.parts(length);
      // Ceiling division, so the parts cover the whole span. The last worker is clipped to hi.
      int chunk = (int) ((length + parts - 1) / parts);
      final byte[] image = data;
      final int[] itemsRef = items;
      final byte[] anchorRef = anchor;
      final int at = anchorAt;
      final int[] shiftRef = shift;
      final int first = lo;
      final int last = hi;
      final int size = chunk;
      final int[][] got = new int[parts][];
      IntStream workers = IntStream.range(0, parts);
      if (parts > 1) workers = workers.parallel();
      workers.forEach(new IntConsumer() {
        @Override
        public void accept(int worker) {
          // Each worker scans the inclusive span [from, to] of anchor starts.
          int from = first + worker * size;
          int to = Math.min(last, from + size - 1);
          got[worker] = places(image, itemsRef, anchorRef, at, shiftRef, from, to, seen, limit);
        }
      });
      // Merging in part order keeps hits ascending within a range. The limit is applied only here,
      // after de-duplication.
      for (int part = 0; part < parts; part++) {
        for (int place : got[part]) {
          if (seen.add(place)) {
            result.add((long) place);
            if (limit > 0 && result.size() >= limit) return result;
          }
        }
      }
    }
    return result;
  }

  /** The matches whose anchor starts in [{@code from}, {@code to}], up to {@code limit} new ones. */
  private static int[] places(
      byte[] data,
      int[] items,
      byte[] anchor,
      int at,
      int[] shift,
      int from,
      int to,
      Set<Integer> seen,
      int limit) {
    int anchorLength = anchor.length;
    byte last = anchor[anchorLength - 1];
    int[] found = new int[16];
    int count = 0;
    int newOnes = 0;
    int index = from;
    while (index <= to) {
      // Horspool probes the byte under the anchor's last position and shifts by its table entry
      // whether or not it matched.
      byte probe = data[index + anchorLength - 1];
      if (probe == last && headMatches(data, index, anchor)) {
        int start = index - at;
        if (matches(data, start, items)) {
          // Doubling growth; most scans find few hits.
          if (count == found.length) found = Arrays.copyOf(found, count * 2);
          found[count++] = start;
          // Only starts not already seen count toward the limit, so hits from an earlier range do
          // not end this scan early. With limit 0 the scan never stops early.
          if (!seen.contains(start) && limit > 0 && ++newOnes >= limit) break;
        }
      }
      int next = index + shift[probe & 0xFF];
      // Index plus shift can overflow int near the end of a very large image. Negative wrap ends
      // the scan.
      if (next < index) break; // int wrap at the end of a huge image
      index = next;
    }
    return Arrays.copyOf(found, count);
  }

  /** Whether the anchor fits in full at {@code index} (its last byte is already equal). */
  private static boolean headMatches(byte[] data, int index, byte[] anchor) {
    for (int offset = 0; offset < anchor.length - 1; offset++) {
      if (data[index + offset] != anchor[offset]) return false;
    }
    return true;
  }

  /** Whether the whole pattern matches at {@code start}; negative items are wildcards. */
  private static boolean matches(byte[] data, int start, int[] items) {
    for (int offset = 0; offset < items.length; offset++) {
      int item = items[offset];
      if (item >= 0 && (data[start + offset] & 0xFF) != item) return false;
    }
    return true;
  }

  // whether an op touches bytes the runtime has rewritten
  private static void checkRewritten(Runtime runtime, Place base, int size) throws Refused {
    // Only module places can be checked for rewrites; address and region places pass.
    if (base.module != null && runtime.wasRewritten(base.module, base.offset, size)) {
      throw new Refused("runtime:rewritten");
    }
  }

  // the expect clause anchors the patch/override — checked before the patch
  // is given. Module mappings are read locally (the image is in hand); other
  // places are asked of the runtime. An alternative is tried additionally
  // (patch: old or new bytes).
  private static void checkExpect(Runtime runtime, Place base, byte[] expect, byte[] also)
      throws Refused {
    byte[] current;
    if (base.inModule == null || base.inModule.image() == null) {
      // Places outside a module image are read from the runtime; an unreadable place refuses as
      // "outside".
      current = runtime.read(base.address, expect.length);
      if (current == null) throw new Refused("outside");
    } else {
      byte[] image = base.inModule.image();
      // An offset past the image yields an empty read. That mismatches every non-empty expect.
      if (Long.compareUnsigned(base.offset, image.length) >= 0) {
        current = new byte[0];
      } else {
        int fill = (int) (long) base.offset;
        // An expect running past the image end is truncated here, so the shorter copy fails
        // Arrays.equals.
        current = Arrays.copyOfRange(image, fill, (int) Math.min(image.length, fill + (long) expect.length));
      }
    }
    // Either the expected bytes or, when given, the alternative must be present. For a patch the
    // alternative is its new data, so an already applied patch still passes.
    if (!Arrays.equals(current, expect) && (also == null || !Arrays.equals(current, also))) {
      throw new Refused("expect-mismatch");
    }
  }

  /** `id` plus all transitive `requires` entries, in file order. */
  private static List<String> closure(MncfFile file, String id) {
    Set<String> reached = new HashSet<>();
    Deque<String> stack = new ArrayDeque<>();
    stack.push(id);
    while (!stack.isEmpty()) {
      String current = stack.pop();
      // The reached set stops cycles in requires.
      if (!reached.add(current)) continue;
      for (String required : file.cheat(current).requires()) stack.push(required);
    }
    List<String> result = new ArrayList<>();
    // Output is rebuilt in file order, so the stack order does not matter.
    for (Cheat cheat : file.cheats()) if (reached.contains(cheat.id())) result.add(cheat.id());
    return result;
  }

  /**
   * The own results with relations applied: a cheat requiring a refused one
   * is refused, as is one whose closure holds a conflict.
   */
  static Map<String, Result> relations(
      MncfFile file, Map<String, Result> results) {
    Map<String, Result> relations = new LinkedHashMap<>(results);
    relate(file, relations);
    return relations;
  }

  /** The requires fixpoint until the state stops changing, then conflicts. */
  private static void relate(MncfFile file, Map<String, Result> results) {
    boolean changed = true;
    while (changed) {
      changed = false;
      for (Cheat cheat : file.cheats()) {
        // Repeated passes let a refusal travel down a requires chain of any length, whatever the
        // file order.
        if (results.get(cheat.id()).state.equals("refused")) continue;
        for (String requiredId : cheat.requires()) {
          Result required = results.get(requiredId);
          if (required.state.equals("refused")) {
            results.put(cheat.id(), refused(cheat.id(), "requires:" + requiredId));
            changed = true;
            break;
          }
        }
      }
    }

    // Conflicts are checked only after the requires fixpoint, against the whole closure of each
    // surviving cheat.
    for (Cheat cheat : file.cheats()) {
      if (results.get(cheat.id()).state.equals("refused")) continue;
      String conflict = conflictIn(file, closure(file, cheat.id()), cheat.id());
      if (conflict != null) results.put(cheat.id(), refused(cheat.id(), "excludes:" + conflict));
    }
  }

  /** The first conflict partner of a closure (conflict beats radio), null if there is none. */
  private static String conflictIn(MncfFile file, List<String> list, String id) {
    Set<String> inList = new HashSet<>(list);
    for (String current : list) {
      for (String conflict : file.cheat(current).excludes()) {
        // When the closure conflicts with the cheat itself, the partner is reported, not the
        // cheat.
        if (inList.contains(conflict)) return conflict.equals(id) ? current : conflict;
      }
    }
    for (int outerIndex = 0; outerIndex < list.size(); outerIndex++) {
      String radio = file.cheat(list.get(outerIndex)).radio();
      if (radio == null) continue;
      for (int innerIndex = outerIndex + 1; innerIndex < list.size(); innerIndex++) {
        String other = list.get(innerIndex);
        if (radio.equals(file.cheat(other).radio())) {
          return other.equals(id) ? list.get(outerIndex) : other;
        }
      }
    }
    return null;
  }

  // one is mutually exclusive with the other: a conflict or the same radio group.
  private static boolean conflicts(MncfFile file, String left, String right) {
    Cheat a = file.cheat(left);
    Cheat b = file.cheat(right);
    // A cheat never conflicts with itself, even inside its own radio group.
    return !left.equals(right)
        && (a.excludes().contains(right)
            || b.excludes().contains(left)
            || a.radio() != null && a.radio().equals(b.radio()));
  }

  // which cheats have their switch on, and the state each result ends in.
  private static List<String> switchStates(
      MncfFile file,
      Map<String, Result> results,
      Choices choices,
      Runtime runtime) {
    List<String> on = new ArrayList<>();
    for (Cheat cheat : file.cheats()) {
      if (cheat.isMaster()) continue; // a master is never switched on itself
      // A default cheat is wanted unless turned off, and any cheat turned on explicitly is wanted.
      // In file order a later switch-on evicts earlier conflicting ones.
      boolean wanted =
          (cheat.isDefault() && !choices.off().contains(cheat.id()))
              || choices.on().contains(cheat.id());
      if (wanted && !results.get(cheat.id()).state.equals("refused")) {
        on = switchOn(file, on, cheat.id());
      }
    }
    for (Cheat cheat : file.cheats()) {
      Result entry = results.get(cheat.id());
      // Refused results keep their reason and state.
      if (entry.state.equals("refused")) continue;
      if (!on.contains(cheat.id())) {
        entry.state = "off";
      } else if (entry.pathBroken) {
        // The pointer chain cannot be followed yet; the switch stays on and the cheat waits.
        entry.state = "waiting"; entry.reason = "path-broken";
      } else if (entry.uses.equals("core")
          && waitsForButtons(cheat, runtime.held(), false)) {
        // The switch stays on, but the cheat waits for its buttons.
        entry.state = "waiting";
      } else {
        entry.state = "on";
      }
    }
    return on;
  }

  /**
   * Whether a cheat waits for buttons: its `hold` combo is not fully in the
   * held set, or it runs on action and is not armed.
   */
  static boolean waitsForButtons(Cheat cheat, Collection<String> held, boolean armed) {
    // A hold combo is a '+'-separated list; every button must be held.
    if (cheat.hold() != null && !held.containsAll(Py.split(cheat.hold(), '+'))) {
      return true;
    }
    return cheat.run().equals("action") && !armed;
  }

  /**
   * Switches a cheat on with its closure: switched-on cheats that conflict
   * with the closure go, then those with unmet requires; afterwards only the
   * cheats inside a non-master's closure stay.
   */
  static List<String> switchOn(MncfFile file, List<String> on, String id) {
    List<String> requiredClosure = closure(file, id);
    List<String> survivors = new ArrayList<>();
    for (String onId : on) {
      boolean refused = false;
      // A switched-on cheat goes if it conflicts with any member of the new closure.
      for (String required : requiredClosure) refused |= conflicts(file, onId, required);
      if (!refused) survivors.add(onId);
    }
    // Evictions can leave requires unmet, so those cheats go too before the closure is added.
    List<String> state = new ArrayList<>(dropUnmet(file, survivors));
    // Closure members are appended in file order, skipping those already on.
    for (String required : requiredClosure) if (!state.contains(required)) state.add(required);
    return dropMasters(file, state);
  }

  /** Turn off: remove only, plus fixpoint over broken dependencies. */
  static List<String> switchOff(MncfFile file, List<String> on, String id) {
    List<String> state = new ArrayList<>(on);
    // Removes only the first occurrence; the requires fixpoint then drops dependents.
    state.remove(id);
    return dropMasters(file, dropUnmet(file, state));
  }

  private static List<String> dropMasters(MncfFile file, List<String> state) {
    // Everything some switched-on non-master requires, transitively.
    Set<String> reqMember = new HashSet<>();
    for (String onId : state) {
      if (!file.cheat(onId).isMaster()) reqMember.addAll(closure(file, onId));
    }
    List<String> result = new ArrayList<>();
    for (String onId : state) if (reqMember.contains(onId)) result.add(onId);
    return result;
  }

  private static List<String> dropUnmet(MncfFile file, List<String> state) {
    for (; ; ) {
      List<String> kept = new ArrayList<>();
      for (String onId : state) {
        boolean met = true;
        for (String required : file.cheat(onId).requires()) met &= state.contains(required);
        if (met) kept.add(onId);
      }
      // Each pass keeps a subset, so the loop ends once nothing more is dropped.
      if (kept.equals(state)) return state;
      state = kept;
    }
  }

  /** Static view of a target: where it starts and which offsets the path follows. */
  static final class Target {
    final Place base;
    final long[] path;
    final int size;

    Target(Place base, long[] path, int size) {
      this.base = base;
      this.path = path;
      this.size = size;
    }

    boolean hasPath() {
      return this.path != null && this.path.length > 0;
    }
  }

  /** Cache key for a search. Modules compare by identity. */
  static final class SearchKey {
    final Module module;
    final int[] items;
    final String section;

    SearchKey(Module module, int[] items, String section) {
      this.module = module;
      this.items = items;
      this.section = section;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof SearchKey)) return false;
      SearchKey key = (SearchKey) other;
      return this.module == key.module
          && Arrays.equals(this.items, key.items)
          && Objects.equals(this.section, key.section);
    }

    @Override
    public int hashCode() {
      // Identity hash matches the == comparison in equals.
      return System.identityHashCode(this.module) * 31
          + Arrays.hashCode(this.items) * 7
          + Objects.hashCode(this.section);
    }
  }

  /** A resolved place; inModule is kept only for module mappings. */
  static final class Place {
    final long address;
    final String module;
    final Long offset;
    final Module inModule;

    Place(long address, String module, Long offset, Module inModule) {
      this.address = address;
      this.module = module;
      this.offset = offset;
      this.inModule = inModule;
    }
  }

  static final class Plan {
    final String kind;
    final int index;
    final Model.Op op;
    final List<Target> targets;
    byte[] data;
    byte[] expect;
    boolean pathExpect;
    String type;
    String label;
    Object value;
    String action;

    Plan(String kind, int index, Model.Op op, List<Target> targets) {
      this.kind = kind;
      this.index = index;
      this.op = op;
      this.targets = targets;
    }

    /** The response form of a realized plan; {@code places} as followAll gives them. */
    ResolvedOp resolved(List<Place> places) {
      Place base = places.get(0);
      ResolvedOp.Builder builder = new ResolvedOp.Builder(this.kind).place(base.address, base.module, base.offset);
      if (this.kind.equals("patch")) {
        builder.expect = this.expect;
        builder.bytes = this.data;
      } else if (this.kind.equals("write")) {
        builder.type = this.type;
        builder.expect = this.expect;
        builder.bytes = this.data;
      } else if (this.kind.equals("override")) {
        builder.action = this.action;
        builder.value = this.value;
        builder.expect = this.expect;
        builder.bytes = this.data;
      } else if (this.kind.equals("read")) {
        builder.type = this.type;
        builder.label = this.label;
      } else {
        Object compare = this.value;
        if (compare instanceof Target) {
          Map<String, Object> wire = new LinkedHashMap<>();
          // The address is given unsigned, so high addresses do not appear negative.
          wire.put("address", Values.unsigned(places.get(1).address));
          wire.put("type", ((Model.Place) ((Model.Condition) this.op).value).type);
          compare = Collections.unmodifiableMap(wire);
        } else if (compare instanceof Model.Between) {
          Model.Between range = (Model.Between) compare;
          compare = ResolvedOp.pair(range.low, range.high);
        }
        builder.type = this.type;
        builder.op = ((Model.Condition) this.op).op;
        builder.value = compare;
      }
      return builder.done();
    }
  }

  static final class Result {
    final String id;
    String state;
    String reason;
    final String uses;
    final List<ResolvedOp> ops;
    boolean pathBroken;
    List<Plan> plans;
    /** The matching raw entry of a cheat realized through raw. */
    Model.Raw rawEntry;

    Result(String id, String state, String reason, String uses, List<ResolvedOp> ops) {
      this.id = id;
      this.state = state;
      this.reason = reason;
      this.uses = uses;
      this.ops = ops;
    }
  }

  static final class Loaded {
    final Evaluation evaluation;
    final List<String> on;
    /** Own verdicts before relations and the switch logic. */
    final Map<String, Result> own;

    Loaded(Evaluation evaluation, List<String> on, Map<String, Result> own) {
      this.evaluation = evaluation;
      this.on = on;
      this.own = own;
    }
  }

  private static final class Refused extends Exception {
    private static final long serialVersionUID = 1L;
    final String reason;

    Refused(String reason) {
      // No stack trace and no suppression; the exception only carries a reason.
      super(reason, null, false, false);
      this.reason = reason;
    }
  }
}
