/*
 * Stand-in for Realm's io.realm.RealmObject (Realm's native library cannot load off a device):
 * the base of the stored models, whose fields the stand-in's queries read by name.
 */
package io.realm;

/**
 * Empty here, unlike Realm's class, which has methods.
 */
public abstract class RealmObject {
}
