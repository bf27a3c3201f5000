/*
 * Engine stand-in: reporting shared by the stand-in libraries. Each call is written as
 * "Class.method(args)" to android.util.Log with the tag "Engine"; without android.util.Log (a plain
 * JVM) it goes to stderr. Strings are quoted, null is null, String[] and float[] are listed in full,
 * other arrays appear as Type[n] and other objects by their class's simple name.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

struct call {
	char text[4096];
	size_t len;
	int args;
};

static inline void call_put(struct call *b, const char *fmt, ...) {
	va_list ap;
	if (b->len >= sizeof(b->text) - 1) {
		return;
	}
	va_start(ap, fmt);
	int n = vsnprintf(b->text + b->len, sizeof(b->text) - b->len, fmt, ap);
	va_end(ap);
	if (n > 0) {
		b->len += (size_t) n;
		if (b->len > sizeof(b->text) - 1) {
			b->len = sizeof(b->text) - 1;
		}
	}
}

static inline void call_begin(struct call *b, const char *name) {
	b->len = 0;
	b->args = 0;
	call_put(b, "%s(", name);
}

static inline void arg_next(struct call *b) {
	if (b->args++ > 0) {
		call_put(b, ", ");
	}
}

static inline void arg_bool(struct call *b, jboolean v) {
	arg_next(b);
	call_put(b, "%s", v ? "true" : "false");
}

static inline void arg_long(struct call *b, long long v) {
	arg_next(b);
	call_put(b, "%lld", v);
}

static inline void arg_double(struct call *b, double v) {
	arg_next(b);
	call_put(b, "%g", v);
}

static inline void put_string(JNIEnv *env, struct call *b, jstring s) {
	if (s == NULL) {
		call_put(b, "null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	call_put(b, "\"%s\"", chars ? chars : "");
	if (chars) {
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
}

static inline void arg_string(JNIEnv *env, struct call *b, jstring s) {
	arg_next(b);
	put_string(env, b, s);
}

static inline void arg_strings(JNIEnv *env, struct call *b, jobjectArray a) {
	arg_next(b);
	if (a == NULL) {
		call_put(b, "null");
		return;
	}
	jsize n = (*env)->GetArrayLength(env, a);
	call_put(b, "[");
	for (jsize i = 0; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
		if (i > 0) {
			call_put(b, ", ");
		}
		put_string(env, b, s);
		(*env)->DeleteLocalRef(env, s);
	}
	call_put(b, "]");
}

static inline void arg_floats(JNIEnv *env, struct call *b, jfloatArray a) {
	arg_next(b);
	if (a == NULL) {
		call_put(b, "null");
		return;
	}
	jsize n = (*env)->GetArrayLength(env, a);
	jfloat *v = (*env)->GetFloatArrayElements(env, a, NULL);
	call_put(b, "[");
	for (jsize i = 0; i < n; i++) {
		call_put(b, i > 0 ? ", %g" : "%g", v[i]);
	}
	call_put(b, "]");
	(*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
}

static inline void arg_array(JNIEnv *env, struct call *b, jarray a, const char *type) {
	arg_next(b);
	if (a == NULL) {
		call_put(b, "null");
		return;
	}
	call_put(b, "%s[%d]", type, (int) (*env)->GetArrayLength(env, a));
}

static inline void arg_object(JNIEnv *env, struct call *b, jobject o) {
	arg_next(b);
	if (o == NULL) {
		call_put(b, "null");
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, o);
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getSimpleName = (*env)->GetMethodID(env, classClass, "getSimpleName", "()Ljava/lang/String;");
	jstring name = (jstring) (*env)->CallObjectMethod(env, cls, getSimpleName);
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	call_put(b, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

static inline void call_end(JNIEnv *env, struct call *b) {
	call_put(b, ")");
	jthrowable pending = (*env)->ExceptionOccurred(env);
	if (pending) {
		(*env)->ExceptionClear(env);
	}
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
	if (info) {
		jstring tag = (*env)->NewStringUTF(env, "Engine");
		jstring msg = (*env)->NewStringUTF(env, b->text);
		(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	} else {
		fprintf(stderr, "Engine: %s\n", b->text);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
	if (pending) {
		(*env)->Throw(env, pending);
	}
}
