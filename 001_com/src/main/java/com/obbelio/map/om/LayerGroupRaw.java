/*
 * Holds a group tree in raw form, in which leaf items are layer names rather than layer objects,
 * and converts it into a LayerGroup tree by matching those names against a Geoset. toLayerGroup
 * recurses through nested raw groups and shares one CounterContext, so the geoset is scanned once,
 * forward, across the whole tree. isEmpty reports whether a subtree holds any layer name, and
 * accept walks the tree in pre-order or post-order, handing groups and names to a RawGroupVisitor.
 */
package com.obbelio.map.om;

import com.obbelio.map.om.support.CounterContext;

import java.util.ArrayList;
import java.util.Iterator;

public class LayerGroupRaw implements java.io.Serializable {

    private java.lang.Integer id;

    private java.lang.String title;

    private java.lang.String name;

    private boolean displayOn;

    private LayerGroupRaw parent = null;

    private java.util.List items = new ArrayList();

    public LayerGroupRaw() {
    }

    /**
     * Shallow copy: the item list is new but holds the same items, and the parent link is shared.
     */
    public LayerGroupRaw(LayerGroupRaw _other_) {
        this.id = _other_.id;
        this.title = _other_.title;
        this.name = _other_.name;
        this.displayOn = _other_.displayOn;
        this.parent = _other_.parent;
        this.items = new ArrayList(_other_.items);
    }

    public java.lang.String getName() {
        return this.name;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    public java.util.List getItems() {
        return this.items;
    }

    public void addItem(Object item) {
        // Only nested raw groups get a parent link; any other object is kept as a layer name and
        // later compared with layer names and cast to String.
        if(item instanceof LayerGroupRaw) {
            ((LayerGroupRaw)item).setParent(this);
        }
        this.items.add( item );
    }

    public java.lang.Integer getId() {
        return this.id;
    }

    public void setId(java.lang.Integer id) {
        this.id = id;
    }

    public java.lang.String getTitle() {
        return this.title;
    }

    public void setTitle(java.lang.String title) {
        this.title = title;
    }

    public LayerGroupRaw getParent() {
        return this.parent;
    }

    public void setParent(LayerGroupRaw parent) {
        this.parent = parent;
    }

    public boolean isDisplayOn() {
        return this.displayOn;
    }

    public void setDisplayOn(boolean displayOn) {
        this.displayOn = displayOn;
    }



    public boolean isVisible() {
        return isDisplayOn();
    }

    public void setVisible(boolean value) {
        setDisplayOn(value);
    }

    /**
     *
     * @param geoset
     * @param context Must be initialized by Counter value eq to 0
     * @return The LayerGroup created builded from this raw class.
     */
    public LayerGroup toLayerGroup(Geoset geoset, CounterContext context, LayerGroup parent) {
        LayerGroup result = new LayerGroup();
        result.setId(this.id);
        result.setDisplayOn(this.displayOn);
        result.setName(this.name);
        // The caller supplies the parent so the built tree links to built groups rather than raw
        // ones; null makes the result a root.
        result.setParent(parent);
        result.setTitle(this.title);
        Iterator it = this.items.iterator();
        while(it.hasNext()) {
            Object ref = it.next();
            if(ref instanceof LayerGroupRaw) {
                // A nested group is built with result as its parent and uses the same counter, so
                // names in later siblings are sought from where the nested group stopped.
                result.addItem(((LayerGroupRaw)ref).toLayerGroup(geoset, context, result));
            } else {
                // The search starts at the current counter, not at zero, so names must follow the
                // geoset's order: with geoset [a, b, c] and names [b, a], b matches at 1, then a
                // is sought from 2, is not found, and leaves the counter at 3.
                boolean found = false;
                // This loop ends on a match or at the geoset's end; null layers and other names
                // are passed over.
                while(!found && context.getCounter() < geoset.size()) {
                    LayerInterface layer = geoset.layerAt(context.getCounter());
                    if(layer!=null && layer.getName().equals(ref)) {
                        // The layer gets its back link to the new group before it is added.
                        layer.setLayerGroup(result);
                        result.addItem(layer);
                        found = true;
                    }
                    // Runs after every check, match or not, so a matched layer is not tested again
                    // by later names.
                    context.next();
                }
            }
        }
        return result;
    }

    public boolean isEmpty() {
        // True when the subtree holds no layer name at any depth; groups holding only empty groups
        // count as empty, so [[], [[]]] is empty while [[], "x"] is not.
        if(getItems().isEmpty()) {
            return true;
        }
        for(Object iter : getItems()) {
            if(iter instanceof LayerGroupRaw) {
                if(!((LayerGroupRaw)iter).isEmpty()) return false;
                continue;
            } else {
                return false;
            }
        }
        return true;
    }


    public void accept(Object _context_, RawGroupVisitor visitor) throws Exception {
        this.accept(_context_, visitor, true);
    }

    /**
     * Accept a visitor that takes all [ LayerGroupRaw | layer name ]
     * Items and applayed visitor on LayerGroupRaw and layer names.
     */
    public void accept(Object _context_, RawGroupVisitor visitor, boolean _down_) throws Exception {
        // Unlike LayerGroup.accept there are no stop flags, so every group and name is visited,
        // pre-order when _down_ is true and post-order otherwise.
        Iterator it = items.iterator();
        if(_down_) {
            visitor.visit(_context_, this);
            while(it.hasNext()) {
                Object item = it.next();
                if(item instanceof LayerGroupRaw) {
                    ((LayerGroupRaw)item).accept(_context_, visitor, _down_);
                } else {
                    // Non-group items are cast to String, so any other item type fails with
                    // ClassCastException.
                    visitor.visit(_context_, (String)item);
                }
            }
        } else {
            while(it.hasNext()) {
                Object item = it.next();
                if(item instanceof LayerGroupRaw) {
                    ((LayerGroupRaw)item).accept(_context_, visitor, _down_);
                } else {
                    visitor.visit(_context_, (String)item);
                }
            }
            visitor.visit(_context_, this);
        }
    }

    public static interface RawGroupVisitor {
        public void visit(Object _context_, LayerGroupRaw group) throws Exception;
        public void visit(Object _context_, String layerName) throws Exception;
    }
}
