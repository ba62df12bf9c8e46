/*
 * Models a tree of map layer groups in which each group holds an ordered list of items, each
 * either a nested group or a layer. addItem sets the parent link of a nested group, and upward
 * walks such as isReallyVisible, isParentOf and getRoot follow that link. Group identity in equals
 * and in the ancestry checks rests on id alone. The accept methods walk the tree depth first, in
 * pre-order or post-order, and hand each group and layer to a GroupVisitor. When the context is a
 * GroupVisitorContextWrapper, the walk records the current group and child iterator in it and
 * reads its stop flags before each item.
 */
package com.obbelio.map.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayerGroup implements java.io.Serializable, MapItemInterface {

    private java.lang.Integer id;

    private java.lang.Integer layerId;

    private java.lang.String title;

    private java.lang.String name;

    private boolean displayOn;

    /**
     * Null for a root group; set by addItem on the parent or by setParent, and shared by the copy
     * constructor and clone.
     */
    private LayerGroup parent = null;

    /**
     * Starts inverted against maxIdx, so a range not yet set through the setters has minIdx
     * greater than maxIdx.
     */
    private int minIdx = Integer.MAX_VALUE;

    private int maxIdx = Integer.MIN_VALUE;

    private java.util.List<MapItemInterface> items = new ArrayList<MapItemInterface>();

    public LayerGroup() {
    }

    /**
     * Shallow copy: the item list is new but holds the same item objects, and the parent link is
     * shared without the copy joining the parent's items; minIdx and maxIdx are not copied and
     * keep their defaults.
     */
    public LayerGroup(LayerGroup _other_) {
        this.id = _other_.id;
        this.layerId = _other_.layerId;
        this.title = _other_.title;
        this.name = _other_.name;
        this.displayOn = _other_.displayOn;
        this.parent = _other_.parent;
        this.items = new ArrayList<MapItemInterface>(_other_.items);
    }

    public java.lang.String getName() {
        return this.name;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so items added through it bypass addItem and nested groups added that
     * way get no parent link.
     */
    public java.util.List<MapItemInterface> getItems() {
        return this.items;
    }

    /**
     * Only nested groups get a parent link; a group added to two parents keeps the last one as its
     * parent.
     */
    public void addItem(MapItemInterface item) {
        if(item instanceof LayerGroup) {
            ((LayerGroup)item).setParent(this);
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

    public LayerGroup getParent() {
        return this.parent;
    }

    public void setParent(LayerGroup parent) {
        this.parent = parent;
    }

    public boolean isDisplayOn() {
        return this.displayOn;
    }

    public void setDisplayOn(boolean displayOn) {
        this.displayOn = displayOn;
    }

    public int getLayerID() {
        return this.layerId;
    }

    public boolean isVisible() {
        return isDisplayOn();
    }

    public boolean isReallyVisible() {
        // True only if this group and every ancestor up to the root have displayOn set; a group
        // that is on under a parent that is off yields false.
        return this.isDisplayOn() && (this.parent == null || this.parent.isReallyVisible());
    }

    public void setVisible(boolean value) {
        setDisplayOn(value);
    }

    /**
     * Compares by id only, so two distinct group objects with the same id are equal.
     */
    public boolean equals(Object _other_) {
        if(_other_ instanceof LayerGroup) {
            LayerGroup tmp = (LayerGroup)_other_;
            return tmp.id.equals(this.id);
        }
        return false;
    }


    public Object clone() throws CloneNotSupportedException {
        // Builds the copy field by field, like the copy constructor, instead of calling
        // super.clone, so it never throws CloneNotSupportedException.
        LayerGroup result = new LayerGroup();
        result.id = this.id;
        result.layerId = this.layerId;
        result.displayOn = this.displayOn;
        result.name = this.name;
        result.parent = this.parent;
        result.title = this.title;
        result.items = new ArrayList<MapItemInterface>(this.items);
        return result;
    }

    public void setLayerID(int _id_) {
        this.layerId = _id_;        
    }

    public boolean isParentOf(LayerGroup target) {
        boolean result = false;
        // Starts from target's parent rather than target itself, so a group is not counted as its
        // own parent; each ancestor is matched with equals, that is by id.
        LayerGroup groupParent = target.parent;
        while(!result && groupParent!=null) {
            result = groupParent.equals(this);
            groupParent = groupParent.parent;
        }
        return result;
    }

    public List<LayerGroup> getAllChildrenGroup() {
        // Depth-first pre-order: each child group is followed at once by all its descendant
        // groups, so children [B holding C, D] give [B, C, D]; layers are skipped.
        List<LayerGroup> result = new ArrayList<LayerGroup>();
        for(MapItemInterface anItem : items) {
            if(anItem instanceof LayerGroup) {
                result.add((LayerGroup)anItem);
                result.addAll(((LayerGroup)anItem).getAllChildrenGroup());
            }
        }
        return result;

    }
    
    /**
     * Searches downward from target through nested item lists, matching with equals, so unlike
     * isParentOf it needs no parent links; recursion only passes LayerGroup instances, so only a
     * caller can pass null.
     */
    public boolean isChildOf(LayerGroup target) {
        if(target == null) {
            throw new IllegalArgumentException("LayerGroup.isChildOf(group)  require \"not null\" LayerGroup as argument");
        }

        boolean result = false;
        for(Object iterator : target.items) {
            if(iterator instanceof LayerGroup && (((LayerGroup)iterator).equals(this) || this.isChildOf((LayerGroup)iterator))) {
                result = true;
                break;
            }
        }
        return result;

    }

    public LayerGroup getRoot() {
        // Recurses up the parent links to the group that has none.
        if(parent == null) {
            return this;
        } else {
            return parent.getRoot();
        }
    }



    public void accept(Object _context_, GroupVisitor visitor) throws Exception {
        // Defaults to pre-order, visiting each group before its children.
        this.accept(_context_, visitor, true);
    }

    /**
     * Accept a visitor that takes all [ LayerGroup | PhysicalLayer ]
     * Items and applayed visitor on LayerGroup and Layers.
     */
    public void accept(Object _context_, GroupVisitor visitor, boolean _down_) throws Exception {
        boolean stop = false;
        // Pre-order branch: a stop-all request is honoured before this group is visited, so
        // nothing more is visited from here.
        if(_down_) {
            if(_context_ instanceof GroupVisitorContextWrapper) {
                if(((GroupVisitorContextWrapper)_context_).isStopAllVisits()) {
                    // True abort
                    return;
                }
            }
            visitor.visit(_context_, this);
            Iterator it = items.iterator();
            // Registering the iterator lets a visitor reach the current child iterator through the
            // wrapper.
            if(_context_ instanceof GroupVisitorContextWrapper) {
                // Set current iterator into context
                ((GroupVisitorContextWrapper)_context_).setIterator(it);
            }
            // A stop flag ends the loop before the next item is fetched and visited.
            while(!stop && it.hasNext()) {
                // A stop-children flag set while visiting this group skips all its children; set
                // while visiting a layer, it skips the remaining siblings.
                if(_context_ instanceof GroupVisitorContextWrapper) {
                    if(((GroupVisitorContextWrapper)_context_).isStopChildrenVisit()
                            || ((GroupVisitorContextWrapper)_context_).isStopAllVisits()) {
                        stop = true;
                        break;
                    }
                }
                // Group and iterator are registered again before each item because a nested accept
                // overwrites them with its own, and the next layer visit must see this group.
                if(_context_ instanceof GroupVisitorContextWrapper) {
                    // Register current context wrapper
                    ((GroupVisitorContextWrapper)_context_).setGroup(this);
                    // register current iterator
                    ((GroupVisitorContextWrapper)_context_).setIterator(it);
                }

                Object item = it.next();
                if(item instanceof LayerGroup) {
                    ((LayerGroup)item).accept(_context_, visitor, _down_);
                } else {
                    // Any item that is not a LayerGroup is cast to LayerInterface, so any other
                    // item type fails with ClassCastException.
                    visitor.visit(_context_, (LayerInterface)item);
                }
            }
            // Clearing the flag keeps a stop-children request inside the group whose loop saw it,
            // so the enclosing group's loop goes on with its next item.
            if(_context_ instanceof GroupVisitorContextWrapper) {
                ((GroupVisitorContextWrapper)_context_).setStopChildrenVisit(false);
            }
        } else {
            // Post-order branch: children first, the group last; A holding [B holding x, y] yields
            // x, B, y, A, where pre-order yields A, B, x, y.
            Iterator it = items.iterator();
            if(_context_ instanceof GroupVisitorContextWrapper) {
                // Set current iterator into context
                ((GroupVisitorContextWrapper)_context_).setIterator(it);
                // register current context wrapper
                ((GroupVisitorContextWrapper)_context_).setGroup(this);
            }
            while(!stop && it.hasNext()) {
                if(_context_ instanceof GroupVisitorContextWrapper) {
                    if(((GroupVisitorContextWrapper)_context_).isStopChildrenVisit()
                            || ((GroupVisitorContextWrapper)_context_).isStopAllVisits()) {
                        stop = true;
                        break;
                    }
                }
                if(_context_ instanceof GroupVisitorContextWrapper) {
                    ((GroupVisitorContextWrapper)_context_).setGroup(this);
                    ((GroupVisitorContextWrapper)_context_).setIterator(it);
                }

                Object item = it.next();
                if(item instanceof LayerGroup) {
                    ((LayerGroup)item).accept(_context_, visitor, _down_);
                } else {
                    visitor.visit(_context_, (LayerInterface)item);
                }
            }
            if(_context_ instanceof GroupVisitorContextWrapper) {
                ((GroupVisitorContextWrapper)_context_).setStopChildrenVisit(false);
            }
            // Stop-all is checked only after the children, so a stop-children request still lets
            // this group itself be visited.
            if(_context_ instanceof GroupVisitorContextWrapper) {
                if(((GroupVisitorContextWrapper)_context_).isStopAllVisits()) {
                    // True abort
                    return;
                }
            }
            visitor.visit(_context_, this);
        }
    }

    public int getMinIdx() {
        return minIdx;
    }

    public void setMinIdx(int minIdx) {
        this.minIdx = minIdx;
    }

    public int getMaxIdx() {
        return maxIdx;
    }

    public void setMaxIdx(int maxIdx) {
        this.maxIdx = maxIdx;
    }

    public LayerGroup getLayerGroup() {
        // Returns the parent, the same value as getParent.
        return parent;
    }

    /**
     * The visitor to implement.
     */
    public static interface GroupVisitor {
        public void visit(Object _context_, LayerGroup group) throws Exception;
        public void visit(Object _context_, LayerInterface layer) throws Exception;
    }

    /**
     * A context wrapper that register user context, current visiting LayerGroup context,
     * and flags, initialized to false, that tell the visit whether to stop
     * visiting children or to stop all visits.
     */
    public static class GroupVisitorContextWrapper {
        /**
         *  Current Group
         */
        private LayerGroup group;
        /**
         * Current iterator over group children
         */
        private Iterator iterator;
        /**
         * User Context
         */
        private Object context;
        /**
         * Indicate if we must stop visiting children of current context.
         */
         private boolean stopChildrenVisit = false;

        /**
         * No code in accept clears this flag, so once it is set every pending accept call breaks
         * its loop or returns, and the whole walk winds down.
         */
        private boolean stopAllVisits = false;

        /**
         * Group and iterator stay null until accept registers them.
         */
        public GroupVisitorContextWrapper(Object _context_) {
            context = _context_;
        }

        public LayerGroup getGroup() {
            return group;
        }

        public void setGroup(LayerGroup group) {
            this.group = group;
        }

        public Iterator getIterator() {
            return iterator;
        }

        public void setIterator(Iterator iterator) {
            this.iterator = iterator;
        }

        public Object getContext() {
            return context;
        }


        public boolean isStopChildrenVisit() {
            return stopChildrenVisit;
        }

        public void setStopChildrenVisit(boolean stopVisit) {
            this.stopChildrenVisit = stopVisit;
        }

        public boolean isStopAllVisits() {
            return stopAllVisits;
        }

        public void setStopAllVisits(boolean stopAllVisits) {
            this.stopAllVisits = stopAllVisits;
        }
    }
}
