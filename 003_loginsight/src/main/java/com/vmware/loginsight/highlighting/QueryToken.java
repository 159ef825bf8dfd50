package com.vmware.loginsight.highlighting;

/**
 * A term of a query. It equals a {@link MessageToken} with the same value, whatever that token's
 * offsets, so a list of query tokens can be searched for as a sublist of a message's tokens.
 */
public class QueryToken
{
    private final String value;

    public QueryToken(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        String other;
        if (obj instanceof QueryToken) {
            other = ((QueryToken) obj).value;
        } else if (obj instanceof MessageToken) {
            other = ((MessageToken) obj).getValue();
        } else {
            return false;
        }
        return value == null ? other == null : value.equals(other);
    }
}
