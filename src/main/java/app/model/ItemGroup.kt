/*
 * Item holding child items and labels; both must be assigned before reading.
 */
package app.model

class ItemGroup : Item() {
    lateinit var items: List<  Item>
    lateinit var labels: List<String>
}
