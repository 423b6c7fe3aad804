/*
 * Static factories that build a tree of ConditionItem nodes and render it through toMap into
 * nested maps keyed by field names and "$"-prefixed operators. Each node keeps its operands and
 * calls toMap on any child ConditionItem, so rendering recurses from the root down. Iterables are
 * stored as given and walked only at render time, so changes to a passed collection before toMap
 * show in the output. Field and operator names are checked against null when a node is built, not
 * when it is rendered.
 */
package com.lanvilio.dataservice.client.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*查询条件生成器
 * */
public final class Filter {
	private Filter() {
	}

	/**
	 * Returns the value so constructors can check and assign in one step. A null value throws
	 * IllegalArgumentException naming the parameter.
	 */
	public static <T> T notNull(String name, T value) 
	{
		if (value == null) 
		{
			throw new IllegalArgumentException(name + " can not be null");
		}
		return value;
	}

	/**
	 * Renders {field: value} without an operator. The value may be null, giving {field: null}.
	 */
	public static <TItem> ConditionItem eq(String fieldName, TItem value) 
	{
		return new SimpleEncodingFilter<TItem>(fieldName, value);
	}

	/**
	 * Renders {field: {"$ne": value}}. A null value is allowed because OperatorFilter does not
	 * check it, as the demo in main shows.
	 */
	public static <TItem> ConditionItem ne(String fieldName, TItem value)
	{
		return new OperatorFilter<TItem>("$ne", fieldName, value);
	}

	public static <TItem> ConditionItem gt(String fieldName, TItem value) 
	{
		return new OperatorFilter<TItem>("$gt", fieldName, value);
	}

	public static <TItem> ConditionItem lt(String fieldName, TItem value)
	{
		return new OperatorFilter<TItem>("$lt", fieldName, value);
	}

	public static <TItem> ConditionItem gte(String fieldName, TItem value)
	{
		return new OperatorFilter<TItem>("$gte", fieldName, value);
	}

	public static <TItem> ConditionItem lte(String fieldName, TItem value) 
	{
		return new OperatorFilter<TItem>("$lte", fieldName, value);
	}

	/**
	 * The varargs are wrapped with Arrays.asList. For example, in("age", 1, 2) renders
	 * {age={$in=[1, 2]}}: the $in list is built by IterableOperatorFilter and placed under the
	 * field by SimpleEncodingFilter.
	 */
	public static <TItem> ConditionItem in(String fieldName, TItem... values) 
	{
		return in(fieldName, Arrays.asList(values));
	}

	public static <TItem> ConditionItem in(String fieldName, Iterable<TItem> values) 
	{
		return new SimpleEncodingFilter<ConditionItem>(fieldName,	new IterableOperatorFilter<TItem>("$in", values));
	}

	public static <TItem> ConditionItem nin(String fieldName, TItem... values)
	{
		return nin(fieldName, Arrays.asList(values));
	}

	public static <TItem> ConditionItem nin(String fieldName, Iterable<TItem> values) 
	{
		return new SimpleEncodingFilter<ConditionItem>(fieldName, new IterableOperatorFilter<TItem>("$nin", values));
	}

	/**
	 * Renders {"$and": [child maps]} in iteration order. An empty iterable gives an empty list,
	 * not an error.
	 */
	public static ConditionItem and(final Iterable<ConditionItem> filters)
	{
		return new AndFilter(filters);
	}

	public static ConditionItem and(ConditionItem... filters)
	{
		return and(Arrays.asList(filters));
	}

	public static ConditionItem or(final Iterable<ConditionItem> filters)
	{
		return new OrFilter(filters);
	}

	public static ConditionItem or(ConditionItem... filters)
	{
		return or(Arrays.asList(filters));
	}

	/**
	 * Wraps the child's whole map under "$not" at the top level. For example, not(eq("a", 1))
	 * renders {$not={a=1}}, not a map under field a.
	 */
	public static ConditionItem not(final ConditionItem filter) 
	{
		return new NotFilter(filter);
	}

	public static ConditionItem nor(ConditionItem... filters)
	{
		return nor(Arrays.asList(filters));
	}

	/**
	 * Has no field name: it renders {"$nor": [child maps]} directly.
	 */
	public static ConditionItem nor(Iterable<ConditionItem> filters)
	{
		return new IterableOperatorFilter<ConditionItem>("$nor", filters);
	}

	public static ConditionItem exists(String fieldName)
	{
		return exists(fieldName, true);
	}

	public static ConditionItem exists(String fieldName, boolean exists)
	{
		return new OperatorFilter<Boolean>("$exists", fieldName, exists);
	}

	/**
	 * For example, mod("n", 3, 1) renders {n={$mod=[3, 1]}}. The divisor comes first and the
	 * remainder second, added in that order by the anonymous ArrayList initializer.
	 */
	public static ConditionItem mod(String fieldName, final long divisor, final long remainder) 
	{
		return new OperatorFilter<List<Long>>("$mod", fieldName,
                new ArrayList<Long>() {
                    {
                        add(divisor);
                        add(remainder);
                    }
                });
	}

	/**
	 * notNull gives a clear error for a null pattern. The inner SimpleFilter then renders
	 * {"$regex": pattern}, which is nested under the field.
	 */
	public static ConditionItem regex(String fieldName, String pattern) 
	{
        notNull("pattern", pattern);
        return new SimpleEncodingFilter<>(fieldName, new SimpleFilter("$regex", pattern));
    }

    public static <TItem> ConditionItem all(String fieldName, TItem... values)
    {
        return all(fieldName, Arrays.asList(values));
    }

    /**
     * Renders {field: {"$all": [values]}}. Any element that is itself a ConditionItem is rendered
     * to its map.
     */
    public static <TItem> ConditionItem all(String fieldName, Iterable<TItem> values)
    {
        return new SimpleEncodingFilter<ConditionItem>(fieldName,
                new IterableOperatorFilter<TItem>("$all", values));
    }

    /**
     * The int is boxed, giving {field: {"$size": size}}.
     */
    public static ConditionItem size(String fieldName, int size) 
    {
        return new OperatorFilter<Integer>("$size", fieldName, size);
    }

    /**
     * Renders {fieldName: value}, recursing when the value is a ConditionItem. Both parts must be
     * non-null. In regex the "fieldName" holds the operator name.
     */
    private static final class SimpleFilter implements ConditionItem 
    {
        private final String fieldName;
        private final Object value;

        private SimpleFilter(final String fieldName, final Object value) 
        {
            this.fieldName = notNull("fieldName", fieldName);
            this.value = notNull("value", value);
        }

		@Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> ret = new HashMap<String, Object>();
			if (value instanceof ConditionItem)
			{
				ret.put(fieldName, ((ConditionItem)value).toMap());
			}
			else
			{
				ret.put(fieldName, value);
			}				

			return ret;
		}
    }

    /**
     * Renders {field: {operator: value}}. Only the names are required. A null value is stored and
     * rendered as null.
     */
    private static final class OperatorFilter<TItem> implements ConditionItem 
    {
        private final String operatorName;
        private final String fieldName;
        private final TItem value;

        OperatorFilter(final String operatorName, final String fieldName, final TItem value) 
        {
            this.operatorName = notNull("operatorName", operatorName);
            this.fieldName = notNull("fieldName", fieldName);
            this.value = value;
        }

		@Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> ret = new HashMap<String, Object>();
			
			Map<String, Object> item = new HashMap<String, Object>();
			if (value instanceof ConditionItem)
				item.put(operatorName, ((ConditionItem)value).toMap());
			else
				item.put(operatorName, value);
			
			ret.put(fieldName, item);	
			
			return ret;
		}
    }
    
    private static class AndFilter implements ConditionItem
    {
    	private final Iterable<ConditionItem> filters;
    	
		public AndFilter(Iterable<ConditionItem> filters)
		{
			this.filters = notNull("filters", filters);
		}
		
		@Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> andRenderable = new HashMap<String, Object>();
			List<Map<String, Object> > andArray = new ArrayList<Map<String, Object> >();
			
			
			for (final ConditionItem filter : filters) 
	        {
				andArray.add(filter.toMap());	         
	        }			
			
			andRenderable.put("$and", andArray);
			
			return andRenderable;
		}
    	
    }

    private static class OrFilter implements ConditionItem 
    {       
        private final Iterable<ConditionItem> filters;

        public OrFilter(Iterable<ConditionItem> filters)
        {
            this.filters = notNull("filters", filters);            
        }
        
        @Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> orRenderable = new HashMap<String, Object>();
			List<Map<String, Object>> filtersArray = new ArrayList<Map<String, Object>>();
			
			for (final ConditionItem filter : filters) 
			{
		        filtersArray.add(filter.toMap());
			}
			
            orRenderable.put("$or", filtersArray);
            
            return orRenderable;
		}        
    }

    
    /**
     * Renders {operator: [items]} with no field. Callers wrap it in SimpleEncodingFilter to put it
     * under a field, as in, nin and all do, or use it bare, as nor does.
     */
    private static class IterableOperatorFilter<TItem> implements ConditionItem
    {

		private final String operatorName;
	    private final Iterable<TItem> values;

	    IterableOperatorFilter(final String operatorName, final Iterable<TItem> values) 
	    {
	        this.operatorName = notNull("operatorName", operatorName);
	        this.values = notNull("values", values);
	    }

		@Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> map = new HashMap<String, Object>();			
			List<Object> items = new ArrayList<Object>();
			
			for(TItem value : values)
			{
				if (value instanceof ConditionItem)
					items.add(((ConditionItem)value).toMap());
				else
					items.add(value);
			}
			
			map.put(operatorName, items);
			
			return map;
		}
    }
    
    /**
     * Same rendering as SimpleFilter, but the value may be null. That lets eq match a null value.
     */
    private static class SimpleEncodingFilter<TItem> implements ConditionItem
    {
    	private final String fieldName;
    	private final TItem value;
    	
		public SimpleEncodingFilter(String fieldName, TItem value)
		{
			this.fieldName = notNull("fieldName", fieldName);
			this.value = value;
		}

		@Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> ret = new HashMap<String, Object>();
			if (value instanceof ConditionItem)
			{
				ret.put(fieldName, ((ConditionItem)value).toMap());
			}
			else
			{
				ret.put(fieldName, value);
			}				

			return ret;
		}
    	
    }

	private static class NotFilter implements ConditionItem 
	{       
		private final ConditionItem filter;

        public NotFilter(ConditionItem filter)
        {
        	this.filter = notNull("filter", filter);            
        }

		@Override
		public Map<String, Object> toMap()
		{
			Map<String, Object> ret = new HashMap<>();
			ret.put("$not", filter.toMap());

            return ret;
		}     
    }
    
    /**
     * Prints {$and=[{test={$ne=null}}, {test={$ne=nobody}}]}, showing a null operand kept inside
     * $ne.
     */
    public static void main(String[] args)
    {
    	ConditionItem item = and(ne("test", null), ne("test", "nobody"));
    	
    	Map<String, Object> map = item.toMap();
    	
    	System.out.println(map);
    }

}
