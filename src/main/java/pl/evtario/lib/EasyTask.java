/*
 * Binds both QueueableTask type arguments to Void; Debug subclasses it for its delayed log write.
 */
package pl.evtario.lib;

public abstract class EasyTask extends QueueableTask<Void, Void> {
}
