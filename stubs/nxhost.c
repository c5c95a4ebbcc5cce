/*
 * A stand-in for the native emulator host (libnxhost.so and libnxlaunch.so) and its importer.
 *
 * The real host (an emulator core, a renderer, the device's graphics and audio) is not part of
 * this project. This file lets the app's Java run on any machine, Arm or x86: it implements every
 * native method of dev.daltavik.android.Native, dev.peanuts.Bridge and
 * dev.peanuts.importer.Native with the plainest behaviour. Setters keep their values; getters
 * return them; start records its arguments and environment, writes the log it is handed and
 * returns success; while the game runs the live settings, keys, axes and touches it is sent are
 * written to that log as well; the state, frame, room and shader queries answer "no game
 * running, nothing yet"; the amiibo stand keeps the one tag placed on it, and with PN_AMIIBO=1 in
 * the start environment a game listens on it. With PN_CONTROLLERS=n there the game opens the
 * controllers applet for 1 to n players at its start, and a button press of a player whose
 * rumble is routed sends that player a short pulse. The importer loads a prod.keys text file
 * (lines "name = hex"), and takes a firmware folder or zip that holds .nca files; it cannot
 * decrypt them, so it writes no Mii model or picture from them, and the one font it writes is a
 * copy of a font this machine has (see fonts[] below). Anything else it refuses, saying why
 * through lastError. It makes up no game data and no key.
 *
 * The Maven build compiles it on every build, once for each library name:
 *   gcc -shared -fPIC -O1 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/nxhost.c \
 *       -o <buildDir>/native/libnxhost.so
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define FN(cls, name) JNIEXPORT JNICALL Java_##cls##_##name
#define N(name) FN(dev_daltavik_android_Native, name)
#define B(name) FN(dev_peanuts_Bridge, name)
#define I(name) FN(dev_peanuts_importer_Native, name)

/* ------------------------------------------------------------------ helpers */

/* A malloc'd copy of a Java string, NULL for null. */
static char *dup_str(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *out = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return out;
}

/* The strings of a String[] joined by sep; "" for null or empty. */
static char *join(JNIEnv *env, jobjectArray a, char sep) {
    size_t len = 0, cap = 64;
    char *out = malloc(cap);
    out[0] = 0;
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        char *c = dup_str(env, s);
        if (s != NULL) (*env)->DeleteLocalRef(env, s);
        size_t k = c == NULL ? 4 : strlen(c);
        if (len + k + 2 > cap) {
            while (len + k + 2 > cap) cap *= 2;
            out = realloc(out, cap);
        }
        if (i > 0) out[len++] = sep;
        memcpy(out + len, c == NULL ? "null" : c, k);
        len += k;
        out[len] = 0;
        free(c);
    }
    return out;
}

/* Replaces *slot with value (already malloc'd), under the lock. */
static void keep(char **slot, char *value) {
    pthread_mutex_lock(&lock);
    free(*slot);
    *slot = value;
    pthread_mutex_unlock(&lock);
}

static jstring new_str(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* ------------------------------------------------------------------ the log */

static char *log_path;

/* Opens the log at path afresh; 0 on success. */
static int log_open(JNIEnv *env, jstring path) {
    char *p = dup_str(env, path);
    FILE *f = p == NULL ? NULL : fopen(p, "w");
    if (f == NULL) {
        free(p);
        return -1;
    }
    fclose(f);
    keep(&log_path, p);
    return 0;
}

/* Appends one line to the open log, if there is one. */
static void log_line(const char *prefix, const char *text) {
    pthread_mutex_lock(&lock);
    FILE *f = log_path == NULL ? NULL : fopen(log_path, "a");
    if (f != NULL) {
        fprintf(f, "%s%s\n", prefix, text == NULL ? "null" : text);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

/* Whether a game runs and takes input; a change wakes amiiboWaitLib. */
static int running;
static pthread_cond_t running_changed = PTHREAD_COND_INITIALIZER;

static void set_running(int on) {
    pthread_mutex_lock(&lock);
    running = on;
    pthread_cond_broadcast(&running_changed);
    pthread_mutex_unlock(&lock);
}

/* Appends one formatted line, prefixed "[nxhost] ", while a game runs. */
static void log_fmt(const char *fmt, ...) {
    if (!running) return;
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    log_line("[nxhost] ", line);
}

/* ------------------------------------------------------------------ dev.daltavik.android.Native */

/* amiibo_on: 1 when the start environment has PN_AMIIBO=1, -1 when it has not, 0 before. */
static int started, amiibo_on;
static char *start_args, *start_env, *start_home, *selftest_env;
static jobject surface, rumble_listener;

/* Values the setters keep. */
static int overlay_argb, overlay_w, overlay_h, overlay_us;
static int drs_mode, drs_scale, vcache_pin, audio_interrupted, ctrl_button, decoupled;
static int touch_controls_on, touch_controls_n, touch_action, touch_pointer;
static float touch_x, touch_y, touch_layout[6];
static int graphics_state[4], graphics_kind = -1, graphics_value = -1, render[3];
static int fps_limit = -1, fps_cap = -1, hold60, framegen[4];
static float picture_x, picture_y, motion_sens = 1;
static long long deadline_ns;
static int lifecycle_event = -1, motion_on, motion_rotation;
static int rumble_routes[8];

/* Pads by player slot: the device id in each slot, -1 when free, and its name. */
#define SLOTS 8
static int slot_id[SLOTS] = {-1, -1, -1, -1, -1, -1, -1, -1};
static char *slot_name[SLOTS];

/* The controllers applet: open, for 1 to ctrl_max players; the on-screen controls joined. */
static int ctrl_open, ctrl_max, ctrl_touch;

/* Opens or closes the applet and tells CtrlScreen.changed. */
static void ctrl_changed(JNIEnv *env, int open) {
    ctrl_open = open;
    jclass screen = (*env)->FindClass(env, "dev/daltavik/android/CtrlScreen");
    jmethodID changed = screen == NULL ? NULL
        : (*env)->GetStaticMethodID(env, screen, "changed", "(Z)V");
    if (changed != NULL) (*env)->CallStaticVoidMethod(env, screen, changed, (jboolean) open);
}

static int slot_of(int id) {
    for (int i = 0; i < SLOTS; i++) if (slot_id[i] == id) return i;
    return -1;
}

/* Writes the log it is handed: what it was started with, and that no game runs. */
jint N(start)(JNIEnv *env, jclass c, jobjectArray args, jobjectArray envs, jstring log,
              jstring home) {
    pthread_mutex_lock(&lock);
    int again = started;
    started = 1;
    pthread_mutex_unlock(&lock);
    if (again) return -1;
    keep(&start_args, join(env, args, ' '));
    keep(&start_env, join(env, envs, '\n'));
    keep(&start_home, dup_str(env, home));
    if (log_open(env, log) != 0) return -2;
    log_line("", "[nxhost] stand-in host: this build holds no emulator core, renderer, graphics"
                 " or audio, so the game does not run");
    log_line("[nxhost] args: ", start_args);
    log_line("[nxhost] home: ", start_home);
    /* The environment, one line each. */
    char *e = strdup(start_env), *save = NULL;
    int amiibo = -1;
    for (char *line = strtok_r(e, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
        log_line("[nxhost] env: ", line);
        if (strcmp(line, "PN_AMIIBO=1") == 0) amiibo = 1;
        if (strncmp(line, "PN_CONTROLLERS=", 15) == 0) ctrl_max = atoi(line + 15);
    }
    free(e);
    pthread_mutex_lock(&lock);
    amiibo_on = amiibo;
    pthread_mutex_unlock(&lock);
    set_running(1);
    if (ctrl_max > SLOTS) ctrl_max = SLOTS;
    if (ctrl_max > 0) ctrl_changed(env, 1);
    return 0;
}

jint N(openLog)(JNIEnv *env, jclass c, jstring path) { return log_open(env, path); }

void N(note)(JNIEnv *env, jclass c, jstring text) {
    char *t = dup_str(env, text);
    log_line("", t);
    free(t);
}

/* The facts the stand-in knows: it has no GPU to probe. */
jstring N(readiness)(JNIEnv *env, jclass c, jobjectArray items) {
    return new_str(env, "unchecked=the stand-in host has no GPU to check\n");
}

jboolean N(hasSelftest)(JNIEnv *env, jclass c) { return JNI_TRUE; }

void N(selftestEnv)(JNIEnv *env, jclass c, jobjectArray args) {
    keep(&selftest_env, join(env, args, ' '));
}

/* Draws nothing: there is no GPU behind the stand-in, so the test fails. */
jint N(selftest)(JNIEnv *env, jclass c, jobject s, jint frames) {
    log_line("graphics selftest: ", "the stand-in host has no GPU; no frames drawn");
    return 1;
}

static void keep_ref(JNIEnv *env, jobject *slot, jobject value) {
    pthread_mutex_lock(&lock);
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value == NULL ? NULL : (*env)->NewGlobalRef(env, value);
    pthread_mutex_unlock(&lock);
}

void N(setSurface)(JNIEnv *env, jclass c, jobject s) { keep_ref(env, &surface, s); }

jboolean N(setRumbleListener)(JNIEnv *env, jclass c, jobject l) {
    keep_ref(env, &rumble_listener, l);
    return JNI_TRUE;
}

jboolean N(overlaySet)(JNIEnv *env, jclass c, jint argb, jobject bgra, jint w, jint h, jint us) {
    overlay_argb = argb;
    overlay_w = w;
    overlay_h = h;
    overlay_us = us;
    return JNI_TRUE;
}

/* 1 while an overlay is kept. */
jint N(overlayState)(JNIEnv *env, jclass c) { return overlay_w > 0 && overlay_h > 0; }

/* No game runs, so there are no cheats to reload or switch. */
jint N(cheatsReload)(JNIEnv *env, jclass c) { return -1; }
jint N(cheatSet)(JNIEnv *env, jclass c, jstring id, jboolean on) { return -1; }
jbyteArray N(cheatStatusUtf8)(JNIEnv *env, jclass c) { return NULL; }

void N(drsSet)(JNIEnv *env, jclass c, jint mode, jint scale) {
    drs_mode = mode;
    drs_scale = scale;
    log_fmt("set drs %d %d", mode, scale);
}

/* No host threads to pin. */
jint N(pinThreads)(JNIEnv *env, jclass c, jboolean vcache) { vcache_pin = vcache; return 0; }
jint N(unpinThreads)(JNIEnv *env, jclass c) { return 0; }

void N(audioInterrupt)(JNIEnv *env, jclass c, jboolean began) { audio_interrupted = began; }
void N(audioRouteChanged)(JNIEnv *env, jclass c) {}

/* The game takes input from its start until it stops. */
jboolean N(hasInput)(JNIEnv *env, jclass c) { return running ? JNI_TRUE : JNI_FALSE; }

/* 0 cancels and 1 confirms, closing the applet; 2 joins the on-screen controls. */
void N(ctrlButton)(JNIEnv *env, jclass c, jint button) {
    ctrl_button = button;
    log_fmt("controllers: button %d", button);
    if (button == 2) ctrl_touch = 1;
    else if (ctrl_open) ctrl_changed(env, 0);
}

/* NULL while closed; else "open, min, max, joined, OK allowed, on-screen join allowed", then
 * one line per player: number, device id (-1 free), name, colour ("-" none), state. */
jbyteArray N(ctrlState)(JNIEnv *env, jclass c) {
    if (!ctrl_open) return NULL;
    char s[1024], rec[SLOTS][120];
    int joined = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < ctrl_max; i++) {
        int touch = i == 0 && slot_id[0] < 0 && ctrl_touch;
        joined += touch || slot_id[i] >= 0;
        if (touch) snprintf(rec[i], sizeof rec[i], "1\ttouch\tOn-screen controls\t-\tjoined");
        else snprintf(rec[i], sizeof rec[i], "%d\t%d\t%s\t-\t%s", i + 1, slot_id[i],
                      slot_id[i] < 0 || slot_name[i] == NULL ? "-" : slot_name[i],
                      slot_id[i] < 0 ? "waiting" : "joined");
    }
    pthread_mutex_unlock(&lock);
    size_t len = snprintf(s, sizeof s, "open\t1\t%d\t%d\t%d\t%d", ctrl_max, joined, joined > 0,
                          !ctrl_touch);
    for (int i = 0; i < ctrl_max && len < sizeof s; i++)
        len += snprintf(s + len, sizeof s - len, "\n%s", rec[i]);
    if (len >= sizeof s) len = sizeof s - 1;
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) s);
    return out;
}

void N(decoupleSet)(JNIEnv *env, jclass c, jboolean on) {
    decoupled = on;
    log_fmt("set decouple %d", on);
}

jint N(touchControlsSet)(JNIEnv *env, jclass c, jfloatArray layout) {
    touch_controls_n = layout == NULL ? 0 : (*env)->GetArrayLength(env, layout);
    return 0;
}

void N(touchControlsEnable)(JNIEnv *env, jclass c, jboolean on) { touch_controls_on = on; }
/* The fingers on the on-screen controls: ids, and x, y as shares of the view. */
void N(touchControlsState)(JNIEnv *env, jclass c, jlongArray ids, jfloatArray positions) {
    jsize n = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
    if (positions == NULL || (*env)->GetArrayLength(env, positions) < n * 2) n = 0;
    char line[400] = "controls:";
    size_t len = strlen(line);
    jlong id[8];
    jfloat at[16];
    if (n > 8) n = 8;
    if (n > 0) {
        (*env)->GetLongArrayRegion(env, ids, 0, n, id);
        (*env)->GetFloatArrayRegion(env, positions, 0, n * 2, at);
    }
    for (jsize i = 0; i < n && len < sizeof line; i++)
        len += snprintf(line + len, sizeof line - len, " %lld at %.3f,%.3f", (long long) id[i],
                        at[i * 2], at[i * 2 + 1]);
    log_fmt("%s", n == 0 ? "controls: none" : line);
}

void N(touchLayout)(JNIEnv *env, jclass c, jfloat a, jfloat b, jfloat cc, jfloat d, jfloat e,
                    jfloat f) {
    float v[6] = {a, b, cc, d, e, f};
    memcpy(touch_layout, v, sizeof v);
}

void N(touch)(JNIEnv *env, jclass c, jint action, jint pointer, jfloat x, jfloat y) {
    touch_action = action;
    touch_pointer = pointer;
    touch_x = x;
    touch_y = y;
    log_fmt("touch: action %d pointer %d at %.1f,%.1f", action, pointer, x, y);
}

jboolean N(graphicsStateSet)(JNIEnv *env, jclass c, jint mode, jint fold, jint soft, jint dp) {
    int v[4] = {mode, fold, soft, dp};
    memcpy(graphics_state, v, sizeof v);
    log_fmt("set graphics %d %d %d %d", mode, fold, soft, dp);
    return JNI_TRUE;
}

jboolean N(graphicsModeSet)(JNIEnv *env, jclass c, jint kind, jint value) {
    graphics_kind = kind;
    graphics_value = value;
    log_fmt("set graphics mode %d %d", kind, value);
    return JNI_TRUE;
}

jboolean N(renderSet)(JNIEnv *env, jclass c, jint mode, jint w, jint h) {
    render[0] = mode;
    render[1] = w;
    render[2] = h;
    log_fmt("set render %d %d %d", mode, w, h);
    return JNI_TRUE;
}

/* No frames, so no rate. */
jboolean N(fps)(JNIEnv *env, jclass c, jfloatArray out) { return JNI_FALSE; }

void N(fpsLimitSet)(JNIEnv *env, jclass c, jint mode) {
    fps_limit = mode;
    log_fmt("set fps limit %d", mode);
}

void N(fpsCapSet)(JNIEnv *env, jclass c, jint mode) {
    fps_cap = mode;
    log_fmt("set fps cap %d", mode);
}

/* "cap live-rate live-known 0 heat": the kept cap, no live rate. */
jstring N(fpsCapStatus)(JNIEnv *env, jclass c) {
    char s[64];
    snprintf(s, sizeof s, "%d 0 0 0 0", fps_cap);
    return new_str(env, s);
}

void N(hold60Set)(JNIEnv *env, jclass c, jboolean on) {
    hold60 = on;
    log_fmt("set hold60 %d", on);
}

void N(frameGenSet)(JNIEnv *env, jclass c, jboolean on, jint mode, jint a, jint b) {
    int v[4] = {on, mode, a, b};
    memcpy(framegen, v, sizeof v);
    log_fmt("set frame generation %d %d %d %d", on, mode, a, b);
}

jint N(frameGenEnabled)(JNIEnv *env, jclass c) { return framegen[0]; }

/* "code text": the stand-in draws no frames, so it has none to add. */
jstring N(frameGenStatus)(JNIEnv *env, jclass c) {
    return new_str(env, "-2 not in this host: the stand-in draws no frames");
}

/* Nothing to prepare, nothing waiting, nothing skipped, not paused. */
jlong N(prewarmProgress)(JNIEnv *env, jclass c) { return 0; }
void N(prewarmSkip)(JNIEnv *env, jclass c) {}
jint N(warmStatus)(JNIEnv *env, jclass c) { return 0; }
jint N(ndsrStatus)(JNIEnv *env, jclass c) { return 0; }
jint N(paused)(JNIEnv *env, jclass c) { return 0; }
jstring N(skipStatus)(JNIEnv *env, jclass c) { return new_str(env, ""); }

void N(picturePlace)(JNIEnv *env, jclass c, jfloat x, jfloat y) { picture_x = x; picture_y = y; }
void N(presentationDeadlineSet)(JNIEnv *env, jclass c, jlong ns) { deadline_ns = ns; }
/* 1 stops the game's input until 2 (start) or 3 (resume) brings it back. */
void N(lifecycle)(JNIEnv *env, jclass c, jint event) {
    lifecycle_event = event;
    if (event == 1) set_running(0);
    else if ((event == 2 || event == 3) && started && log_path != NULL) set_running(1);
}

jboolean N(motionStart)(JNIEnv *env, jclass c) { motion_on = 1; return JNI_TRUE; }
void N(motionStop)(JNIEnv *env, jclass c) { motion_on = 0; }
void N(motionRotation)(JNIEnv *env, jclass c, jint rotation) { motion_rotation = rotation; }
void N(motionSens)(JNIEnv *env, jclass c, jfloat sens) { motion_sens = sens; }

/* Motion is not taken: the caller handles the event itself. */
jboolean N(padMotion)(JNIEnv *env, jclass c, jint id, jfloat ax, jfloat ay, jfloat az, jfloat gx,
                      jfloat gy, jfloat gz) { return JNI_FALSE; }

/* Sends a rumble level for player to the listener Rumble handed over, as a game does. */
static void rumble(JNIEnv *env, int player, float level) {
    pthread_mutex_lock(&lock);
    jobject l = rumble_listener == NULL ? NULL : (*env)->NewLocalRef(env, rumble_listener);
    pthread_mutex_unlock(&lock);
    if (l == NULL) return;
    jmethodID on = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), "onRumble", "(IFF)V");
    if (on != NULL) (*env)->CallVoidMethod(env, l, on, player, level, level);
    (*env)->DeleteLocalRef(env, l);
}

/* A key is taken, and logged, while the game runs; a press of a player whose rumble is routed
 * sends that player a short pulse. */
jboolean N(key)(JNIEnv *env, jclass c, jint id, jint code, jboolean down) {
    if (!running) return JNI_FALSE;
    log_fmt("key: device %d code %d %s", id, code, down ? "down" : "up");
    pthread_mutex_lock(&lock);
    int slot = slot_of(id);
    pthread_mutex_unlock(&lock);
    if (down && slot >= 0 && rumble_routes[slot]) {
        log_fmt("rumble: player %d", slot + 1);
        rumble(env, slot, 1);
        rumble(env, slot, 0);
    }
    return JNI_TRUE;
}

/* Axes are taken, and logged as id=value pairs, while the game runs. */
jboolean N(axes)(JNIEnv *env, jclass c, jint id, jintArray ids, jfloatArray values) {
    if (!running || ids == NULL || values == NULL) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, ids);
    if ((*env)->GetArrayLength(env, values) < n) return JNI_FALSE;
    if (n > 16) n = 16;
    jint axis[16];
    jfloat value[16];
    (*env)->GetIntArrayRegion(env, ids, 0, n, axis);
    (*env)->GetFloatArrayRegion(env, values, 0, n, value);
    char line[400];
    size_t len = snprintf(line, sizeof line, "axes: device %d", id);
    for (jsize i = 0; i < n && len < sizeof line; i++)
        len += snprintf(line + len, sizeof line - len, " %d=%.3f", axis[i], value[i]);
    log_fmt("%s", line);
    return JNI_TRUE;
}

void N(rumbleRoute)(JNIEnv *env, jclass c, jint slot, jboolean on) {
    if (slot >= 0 && slot < SLOTS) rumble_routes[slot] = on;
}

/* A pad takes the first free player slot; -1 when all are taken. */
jint N(deviceAdded)(JNIEnv *env, jclass c, jint id, jstring name, jboolean flag) {
    char *n = dup_str(env, name);
    pthread_mutex_lock(&lock);
    int slot = slot_of(id);
    if (slot < 0) {
        slot = slot_of(-1);
        if (slot >= 0) slot_id[slot] = id;
    }
    if (slot >= 0) {
        free(slot_name[slot]);
        slot_name[slot] = n;
    } else free(n);
    pthread_mutex_unlock(&lock);
    return slot;
}

/* The pad becomes player 1; the pad there takes its old slot. */
jint N(deviceFirst)(JNIEnv *env, jclass c, jint id, jstring name) {
    char *n = dup_str(env, name);
    pthread_mutex_lock(&lock);
    int was = slot_of(id);
    if (was < 0) was = slot_of(-1);
    if (was > 0) {
        slot_id[was] = slot_id[0];
        free(slot_name[was]);
        slot_name[was] = slot_name[0];
    } else free(slot_name[0]);
    slot_id[0] = id;
    slot_name[0] = n;
    pthread_mutex_unlock(&lock);
    return 0;
}

jint N(devicePlayer)(JNIEnv *env, jclass c, jint id) {
    pthread_mutex_lock(&lock);
    int slot = slot_of(id);
    pthread_mutex_unlock(&lock);
    return slot;
}

void N(deviceRemoved)(JNIEnv *env, jclass c, jint id) {
    pthread_mutex_lock(&lock);
    int slot = slot_of(id);
    if (slot >= 0) slot_id[slot] = -1;
    pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------ dev.peanuts.Bridge */

static int page_shown, panel_w, panel_h, touch_id, touch_down, battery_pct, battery_charging;
static float page_touch_x, page_touch_y;
static int corner, graph_rect[4], graph_bars, graph_plain, shader_learn;
static char *amiibo_tag, *amiibo_key;

void B(present)(JNIEnv *env, jclass c, jboolean shown) { page_shown = shown; }
void B(frameAgain)(JNIEnv *env, jclass c) {}

/* No page is drawn, so there is never a frame. */
jboolean B(frame)(JNIEnv *env, jclass c, jobject rgba, jint w, jint h) { return JNI_FALSE; }
jint B(pageW)(JNIEnv *env, jclass c) { return 0; }
jint B(pageH)(JNIEnv *env, jclass c) { return 0; }

void B(panel)(JNIEnv *env, jclass c, jint w, jint h) { panel_w = w; panel_h = h; }

void B(touch)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y, jboolean down) {
    touch_id = id;
    page_touch_x = x;
    page_touch_y = y;
    touch_down = down;
}

void B(battery)(JNIEnv *env, jclass c, jint pct, jboolean charging) {
    battery_pct = pct;
    battery_charging = charging;
}

jobject B(hapticPulse)(JNIEnv *env, jclass c) { return NULL; }
jstring B(valuesText)(JNIEnv *env, jclass c) { return new_str(env, ""); }

/* The runtime has not decided; the console mode is unknown. */
jint B(rtState)(JNIEnv *env, jclass c) { return 0; }
jint B(opMode)(JNIEnv *env, jclass c) { return -1; }

void B(overlayCorner)(JNIEnv *env, jclass c, jint at) { corner = at; }

void B(graphRect)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h) {
    int v[4] = {x, y, w, h};
    memcpy(graph_rect, v, sizeof v);
}

void B(graphBars)(JNIEnv *env, jclass c, jint bars) { graph_bars = bars; }
void B(graphPlain)(JNIEnv *env, jclass c, jboolean plain) { graph_plain = plain; }
jint B(frameTimes)(JNIEnv *env, jclass c, jfloatArray out) { return 0; }

/* No room: the caller gets RoomState.NONE, and no node can be removed. */
jobject B(localRoom)(JNIEnv *env, jclass c) { return NULL; }
jint B(localKick)(JNIEnv *env, jclass c, jint node) { return -1; }

/* The tag's "key=" line; NULL when it has none. */
static char *tag_key(const char *tag) {
    for (const char *line = tag; line != NULL && *line; ) {
        const char *end = strchr(line, '\n');
        size_t n = end == NULL ? strlen(line) : (size_t) (end - line);
        if (n > 4 && strncmp(line, "key=", 4) == 0) return strndup(line + 4, n - 4);
        line = end == NULL ? NULL : end + 1;
    }
    return NULL;
}

/* With PN_AMIIBO=1 the game listens from its start, and searches (state 1) while the stand is
 * empty; a search is numbered, and a tag placed during one is read at once (state 2). Without
 * it no game looks, so a tag waits on the stand as the ready one. */
static int amiibo_search;
static struct timespec amiibo_since;

static long long ms_since(const struct timespec *t) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - t->tv_sec) * 1000LL + (now.tv_nsec - t->tv_nsec) / 1000000;
}

/* A new search starts; called under the lock. */
static void amiibo_look(void) {
    amiibo_search++;
    clock_gettime(CLOCK_MONOTONIC, &amiibo_since);
}

jstring B(amiiboStatus)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    char s[512] = "";
    if (amiibo_on > 0 && running) {
        if (amiibo_search == 0) amiibo_look();
        snprintf(s, sizeof s, "enabled=1\nlib=1\nstate=%d\nsearch=%d\nsearching_ms=%lld\non=%s\n",
                 amiibo_key == NULL ? 1 : 2, amiibo_search,
                 amiibo_key == NULL ? ms_since(&amiibo_since) : 0LL,
                 amiibo_key == NULL ? "" : amiibo_key);
    } else if (amiibo_key != NULL) {
        snprintf(s, sizeof s, "ready=%s\n", amiibo_key);
    }
    pthread_mutex_unlock(&lock);
    return new_str(env, s);
}

/* Keeps the tag: 1, read now by a game that listens; 2, ready until the game looks; 0 for a tag
 * without a key. */
jint B(amiiboPlace)(JNIEnv *env, jclass c, jstring tag) {
    char *t = dup_str(env, tag), *k = tag_key(t);
    if (k == NULL) {
        free(t);
        return 0;
    }
    log_fmt("amiibo placed: %s", k);
    keep(&amiibo_tag, t);
    keep(&amiibo_key, k);
    return amiibo_on > 0 && running ? 1 : 2;
}

/* Takes the tag off; a listening game starts looking again. */
void B(amiiboRemove)(JNIEnv *env, jclass c) {
    log_fmt("amiibo removed");
    keep(&amiibo_tag, NULL);
    keep(&amiibo_key, NULL);
    pthread_mutex_lock(&lock);
    if (amiibo_on > 0) amiibo_look();
    pthread_mutex_unlock(&lock);
}

/* The listener's state (1 while the game runs) once it differs from last, or after ms; -1 once
 * the game has started with amiibo off. */
jint B(amiiboWaitLib)(JNIEnv *env, jclass c, jint last, jint ms) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&lock);
    while (amiibo_on >= 0 && running == last
           && pthread_cond_timedwait(&running_changed, &lock, &until) == 0) {}
    int state = amiibo_on < 0 ? -1 : running;
    pthread_mutex_unlock(&lock);
    return state;
}

jboolean B(shaderWatch)(JNIEnv *env, jclass c, jintArray out) { return JNI_FALSE; }
void B(shaderWatchLearn)(JNIEnv *env, jclass c, jboolean on) { shader_learn = on; }

/* ------------------------------------------------------------------ dev.peanuts.importer.Native */

static char *import_error;
static int cancelled, keys_loaded;

/* Records why the call failed: a printf-style reason; returns -1. */
static int fail(const char *fmt, ...) {
    va_list ap, again;
    va_start(ap, fmt);
    va_copy(again, ap);
    int n = vsnprintf(NULL, 0, fmt, ap) + 1;
    char *e = malloc(n);
    vsnprintf(e, n, fmt, again);
    va_end(again);
    va_end(ap);
    keep(&import_error, e);
    return -1;
}

/* Records why the call was refused. */
static void refuse(JNIEnv *env, const char *what, jstring path) {
    char *p = dup_str(env, path);
    fail("this build's importer is a stand-in and reads no console files (%s%s%s)",
         what, p == NULL ? "" : " ", p == NULL ? "" : p);
    free(p);
}

/* Whether line (without its end) reads "name = hex": a name of letters, digits and '_', then
 * '=' between optional blanks, then an even count of hex digits. */
static int key_line(const char *line) {
    const char *p = line;
    while (*p == '_' || (*p >= '0' && *p <= '9') || ((*p | 32) >= 'a' && (*p | 32) <= 'z')) p++;
    if (p == line) return 0;
    while (*p == ' ' || *p == '\t') p++;
    if (*p++ != '=') return 0;
    while (*p == ' ' || *p == '\t') p++;
    const char *hex = p;
    while ((*p >= '0' && *p <= '9') || ((*p | 32) >= 'a' && (*p | 32) <= 'f')) p++;
    size_t n = p - hex;
    while (*p == ' ' || *p == '\t' || *p == '\r') p++;
    return *p == 0 && n > 0 && n % 2 == 0;
}

/* Loads a prod.keys text file: every line that is not blank must read "name = hex". */
jint I(keys)(JNIEnv *env, jclass c, jstring path) {
    char *p = dup_str(env, path);
    FILE *f = p == NULL ? NULL : fopen(p, "r");
    free(p);
    keys_loaded = 0;
    if (f == NULL) return fail("keys: the file cannot be opened");
    char line[1024];
    int n = 0, at = 0, bad = 0;
    while (!bad && fgets(line, sizeof line, f) != NULL) {
        at++;
        line[strcspn(line, "\n")] = 0;
        if (line[strspn(line, " \t\r")] == 0) continue;
        if (key_line(line)) n++;
        else bad = at;
    }
    fclose(f);
    if (bad) return fail("keys: line %d is not \"name = hex\"", bad);
    if (n == 0) return fail("keys: the file holds no keys");
    keys_loaded = n;
    return 0;
}

jstring I(probe)(JNIEnv *env, jclass c, jstring path) { refuse(env, "probe", path); return NULL; }

jstring I(lastError)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring s = new_str(env, import_error == NULL ? "" : import_error);
    pthread_mutex_unlock(&lock);
    return s;
}

void I(cancel)(JNIEnv *env, jclass c, jboolean force) { cancelled = 1; }

jint I(writeNup)(JNIEnv *env, jclass c, jstring out, jobjectArray inputs, jstring app,
                 jlong update, jobjectArray without, jobject progress) {
    refuse(env, "writeNup", out);
    return -1;
}

jint I(extractExefs)(JNIEnv *env, jclass c, jstring out, jobjectArray inputs, jstring app,
                     jobject progress) {
    refuse(env, "extractExefs", out);
    return -1;
}

jbyteArray I(readRomfsFile)(JNIEnv *env, jclass c, jstring spec, jstring entry, jint index) {
    refuse(env, "readRomfsFile", spec);
    return NULL;
}

jint I(icon)(JNIEnv *env, jclass c, jstring ns, jstring name, jstring color) {
    refuse(env, "icon", name);
    return -1;
}

static int nca_name(const char *name, size_t n) {
    return n > 4 && strncasecmp(name + n - 4, ".nca", 4) == 0;
}

/* The .nca files in a folder. */
static int folder_ncas(const char *path) {
    DIR *d = opendir(path);
    if (d == NULL) return -1;
    int n = 0;
    for (struct dirent *e; (e = readdir(d)) != NULL; ) n += nca_name(e->d_name, strlen(e->d_name));
    closedir(d);
    return n;
}

static unsigned le(const unsigned char *b, int bytes) {
    unsigned v = 0;
    for (int i = bytes - 1; i >= 0; i--) v = v << 8 | b[i];
    return v;
}

/* The .nca entries a zip's central directory names; -1 when the file is no zip. */
static int zip_ncas(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    unsigned char tail[65557], *end = NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f), from = size > (long) sizeof tail ? size - (long) sizeof tail : 0;
    fseek(f, from, SEEK_SET);
    size_t got = fread(tail, 1, sizeof tail, f);
    for (long i = (long) got - 22; i >= 0 && end == NULL; i--)
        if (le(tail + i, 4) == 0x06054b50) end = tail + i;
    int n = end == NULL ? -1 : 0;
    unsigned entries = end == NULL ? 0 : le(end + 10, 2);
    if (end != NULL) fseek(f, le(end + 16, 4), SEEK_SET);
    for (unsigned i = 0; i < entries; i++) {
        unsigned char h[46];
        char name[512];
        if (fread(h, 1, 46, f) != 46 || le(h, 4) != 0x02014b50) return fclose(f), -1;
        unsigned len = le(h + 28, 2), skip = le(h + 30, 2) + le(h + 32, 2);
        if (len >= sizeof name || fread(name, 1, len, f) != len) return fclose(f), -1;
        n += nca_name(name, len);
        fseek(f, skip, SEEK_CUR);
    }
    fclose(f);
    return n;
}

/* The fonts the stand-in can offer in place of the firmware's, which it cannot decrypt: the
 * first one this machine has (Android's own, then Debian's fonts-dejavu-core and others). */
static const char *fonts[] = {
    "/system/fonts/Roboto-Regular.ttf",
    "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
    "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf",
    "/usr/share/fonts/truetype/freefont/FreeSans.ttf",
};

/* Copies from to <dir>/<name> through a temporary file; 0 on success, nothing left on failure. */
static int copy_into(const char *from, const char *dir, const char *name) {
    char to[4096], tmp[4200];
    snprintf(to, sizeof to, "%s/%s", dir, name);
    snprintf(tmp, sizeof tmp, "%s.tmp", to);
    FILE *in = fopen(from, "rb"), *out = in == NULL ? NULL : fopen(tmp, "wb");
    if (out == NULL) {
        if (in != NULL) fclose(in);
        return -1;
    }
    char buf[65536];
    int ok = 1;
    for (size_t k; ok && (k = fread(buf, 1, sizeof buf, in)) > 0; ) ok = fwrite(buf, 1, k, out) == k;
    ok = ok && !ferror(in);
    fclose(in);
    ok = fclose(out) == 0 && ok && rename(tmp, to) == 0;
    if (!ok) remove(tmp);
    return ok ? 0 : -1;
}

/* Reads the firmware folder or zip at dir into the fonts folder out: it needs the keys and .nca
 * files, and writes standard.ttf as a copy of a font this machine has. */
jint I(firmwareFonts)(JNIEnv *env, jclass c, jstring dir, jstring out) {
    char *d = dup_str(env, dir), *o = dup_str(env, out);
    struct stat st;
    int n = d == NULL || stat(d, &st) != 0 ? -1 : S_ISDIR(st.st_mode) ? folder_ncas(d) : zip_ncas(d);
    int rc = 0;
    if (!keys_loaded) rc = fail("no keys are loaded, so the firmware cannot be read");
    else if (n < 0) rc = fail("%s is neither a folder nor a zip that can be read", d);
    else if (n == 0) rc = fail("%s holds no .nca files, so it is no firmware", d);
    else {
        const char *font = NULL;
        for (size_t i = 0; i < sizeof fonts / sizeof *fonts && font == NULL; i++)
            if (access(fonts[i], R_OK) == 0) font = fonts[i];
        if (font == NULL) rc = fail("this machine has no font to stand in for the firmware's");
        else if (o == NULL || copy_into(font, o, "standard.ttf") != 0)
            rc = fail("the fonts could not be written to %s", o == NULL ? "(none)" : o);
    }
    free(d);
    free(o);
    return rc;
}
