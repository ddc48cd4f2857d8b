/**
 * Node holding four short edges, a parent link and a child array.
 */
final class TreeNode
{
    public short left;
    public short top;
    public short right;
    public short bottom;
    public TreeNode parent;
    public TreeNode[] children;
}
