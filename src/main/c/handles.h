/* Java int handles can't hold 64-bit pointers: the glue keeps its objects in this table and hands
 * Java the slot number (1..HANDLES-1; 0 = failure). Included by each JNI library, one table each. */
#ifndef HANDLES_H
#define HANDLES_H
#include <pthread.h>

#define HANDLES 256
static void *handle_slots[HANDLES];
static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;

static int handle_put(void *p)
{
    int h = 0;
    if (!p) return 0;
    pthread_mutex_lock(&handle_lock);
    for (int i = 1; i < HANDLES; i++)
        if (!handle_slots[i]) { handle_slots[i] = p; h = i; break; }
    pthread_mutex_unlock(&handle_lock);
    return h;
}

static void *handle_get(long long h)
{
    if (h <= 0 || h >= HANDLES) return 0;
    pthread_mutex_lock(&handle_lock);
    void *p = handle_slots[h];
    pthread_mutex_unlock(&handle_lock);
    return p;
}

/* frees the slot and gives back what it held */
static void *handle_take(long long h)
{
    if (h <= 0 || h >= HANDLES) return 0;
    pthread_mutex_lock(&handle_lock);
    void *p = handle_slots[h];
    handle_slots[h] = 0;
    pthread_mutex_unlock(&handle_lock);
    return p;
}
#endif
