/*
 * Keeps the registered effects in a list ordered case-insensitively by effect name, gives each a
 * numeric ID in registration order, and finds effects by that ID.
 */
package com.ixvovio.effects;

import java.util.ArrayList;
import java.util.Iterator;

public class EffectManager implements Iterable<Effect> {
    public EffectManager() {
    	mNumEffects = 0;
        mEffects = new ArrayList<Effect>();
    }

    /* Registers an effect with the manager, keeping the list sorted by name. */
    public void RegisterEffect(Effect effect) {
    	// IDs follow registration order, not list position; an effect whose name equals an
    	// existing one goes after it because only a strictly smaller comparison inserts.
    	effect.SetID(mNumEffects++);

    	int size = mEffects.size();
    	int i;
    	for (i = 0; i < size; i++) {
    		String effectName = effect.GetEffectName();
    		String compString = mEffects.get(i).GetEffectName();
    		if (effectName.compareToIgnoreCase(compString) < 0) {
    			mEffects.add(i, effect);
    			break;
    		}
    	}
    	if (i == size)
    		mEffects.add(effect);
    }

    /** Unregisters all effects the manager has.*/
    public void UnregisterAllEffects() {
        mEffects.clear();
        // Resetting the counter makes IDs start again at 0 for later registrations.
        mNumEffects = 0;
    }

    /**
     * Linear search by ID; returns null when no effect matches.
     */
    public Effect GetEffect(int ID) {
    	for (Effect effect : mEffects)
    		if (effect.GetID() == ID)
    			return effect;
    	
    	return null;
    }
    
    @Override
    public Iterator<Effect> iterator() {
        return (mEffects.iterator());
    }
    
    public void SetTempDir(String dirName) {
    	for (Effect effect : mEffects)
    		effect.setTempDir(dirName);
    }

    ArrayList<Effect> mEffects;
    int mNumEffects;
}
