/**
 * Singly linked cell holding one value and the next cell.
 */
final class Node 
{
    public Node next = null;
    public Object value = null;

    public Node()
    {
    }
}
