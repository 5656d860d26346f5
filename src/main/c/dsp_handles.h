/* Int handles for the effects' native states: a Java int cannot hold a pointer, so each library
 * keeps its states in a table and gives Java the slot number (>= 1; 0 means failure). */
#include <pthread.h>
#include <stdlib.h>

static void **handle_slots;
static int handle_count;
static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;

static int handle_put(void *p)
{
    int h = 0, i;
    if (!p) return 0;
    pthread_mutex_lock(&handle_lock);
    for (i = 1; i < handle_count && !h; i++)
        if (!handle_slots[i]) h = i;
    if (!h) {
        int n = handle_count ? handle_count * 2 : 16;
        void **s = realloc(handle_slots, n * sizeof(void *));
        if (s) {
            for (i = handle_count; i < n; i++) s[i] = NULL;
            h = handle_count ? handle_count : 1;
            handle_slots = s;
            handle_count = n;
        }
    }
    if (h) handle_slots[h] = p;
    pthread_mutex_unlock(&handle_lock);
    return h;
}

static void *handle_get(int h)
{
    void *p = NULL;
    pthread_mutex_lock(&handle_lock);
    if (h > 0 && h < handle_count) p = handle_slots[h];
    pthread_mutex_unlock(&handle_lock);
    return p;
}

/* Frees the slot and gives back what it held. */
static void *handle_take(int h)
{
    void *p = NULL;
    pthread_mutex_lock(&handle_lock);
    if (h > 0 && h < handle_count) {
        p = handle_slots[h];
        handle_slots[h] = NULL;
    }
    pthread_mutex_unlock(&handle_lock);
    return p;
}
