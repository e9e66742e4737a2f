/*
 * Stand-in for mediaserver-lib, the native media server behind com.renvetro.mediaserver.MediaServer.
 * The real one asks a commercial CD-recognition SDK and its online service for a disc's album data;
 * this one looks the TOC up in the small CD table below. As a query to the service would, each
 * lookup answers from its own thread, after QUERY_TIME_MS, through
 * MediaServer.findAlbumsFromTocListener(int result, byte[] data).
 * Results: 0 found (with the data), 1 not in the table, 2 empty TOC, 3 not open.
 * Cancel (and close) stop every lookup that has not called back yet.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define QUERY_TIME_MS 300

enum { RESULT_OK = 0, RESULT_NO_DATA = 1, RESULT_INVALID_ARGUMENT = 2, RESULT_INTERNAL_ERROR = 3 };

/* The CD table: a TOC in the media server's format (decimal frame offsets) and its album data. */
static const struct {
    const char *toc;
    const char *data;
} cd_table[] = {
    { "150 14516",
      "<Album><Artist>The Placeholders</Artist><Title>Test Tones</Title>"
      "<Track n=\"1\">Sine 440</Track></Album>" },
    { "150 18641 37322 56108",
      "<Album><Artist>Stand-In Quartet</Artist><Title>Three Movements</Title>"
      "<Track n=\"1\">Allegro</Track><Track n=\"2\">Adagio</Track>"
      "<Track n=\"3\">Presto</Track></Album>" },
};

static JavaVM *java_vm = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened = 0;
/* Bumped by cancel and close; a lookup calls back only if it is unchanged since it began. */
static unsigned long generation = 0;

struct lookup {
    jobject server;
    unsigned long generation;
    int result;
    const char *data;
};

static void *lookup_thread(void *arg)
{
    struct lookup *query = arg;
    struct timespec wait = { QUERY_TIME_MS / 1000, (QUERY_TIME_MS % 1000) * 1000000L };
    JNIEnv *env;

    nanosleep(&wait, NULL);
    if ((*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) == JNI_OK) {
        pthread_mutex_lock(&lock);
        int current = (query->generation == generation);
        pthread_mutex_unlock(&lock);
        if (current) {
            jclass cls = (*env)->GetObjectClass(env, query->server);
            jmethodID listener = (*env)->GetMethodID(env, cls, "findAlbumsFromTocListener", "(I[B)V");
            jbyteArray data = NULL;
            if (query->data != NULL) {
                jsize length = (jsize) strlen(query->data);
                data = (*env)->NewByteArray(env, length);
                (*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *) query->data);
            }
            (*env)->CallVoidMethod(env, query->server, listener, query->result, data);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
        (*env)->DeleteGlobalRef(env, query->server);
        (*java_vm)->DetachCurrentThread(java_vm);
    }
    free(query);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_renvetro_mediaserver_MediaServer_jniMediaServerOpen(JNIEnv *env, jobject thiz)
{
    (*env)->GetJavaVM(env, &java_vm);
    pthread_mutex_lock(&lock);
    opened = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_renvetro_mediaserver_MediaServer_jniMediaServerClose(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    opened = 0;
    generation++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_renvetro_mediaserver_MediaServer_jniMediaServerFindAlbumsFromToc(JNIEnv *env, jobject thiz,
                                                                         jstring toc)
{
    struct lookup *query = calloc(1, sizeof *query);
    const char *toc_chars = (*env)->GetStringUTFChars(env, toc, NULL);
    pthread_t thread;

    (*env)->GetJavaVM(env, &java_vm);
    pthread_mutex_lock(&lock);
    query->generation = generation;
    if (!opened) {
        query->result = RESULT_INTERNAL_ERROR;
    } else if (toc_chars[0] == '\0') {
        query->result = RESULT_INVALID_ARGUMENT;
    } else {
        query->result = RESULT_NO_DATA;
        for (size_t i = 0; i < sizeof cd_table / sizeof cd_table[0]; i++) {
            if (strcmp(cd_table[i].toc, toc_chars) == 0) {
                query->result = RESULT_OK;
                query->data = cd_table[i].data;
                break;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, toc, toc_chars);

    query->server = (*env)->NewGlobalRef(env, thiz);
    if (pthread_create(&thread, NULL, lookup_thread, query) == 0) {
        pthread_detach(thread);
    } else {
        (*env)->DeleteGlobalRef(env, query->server);
        free(query);
    }
}

JNIEXPORT void JNICALL
Java_com_renvetro_mediaserver_MediaServer_jniMediaServerCancelFindAlbums(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    generation++;
    pthread_mutex_unlock(&lock);
}
