/*
 * Turns a root task and its transitive dependencies into a tree of Node objects. Each task
 * instance gets one Node, so shared dependencies are reused rather than rebuilt. A task that
 * reappears on its own dependency path raises CircularDependencyException. Node adds node counts,
 * a post-order walk and a recursive map.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.IdentityHashMap
import java.util.LinkedList

class TaskGraph(root: BuildTask) {

    // Tasks are keyed by identity.
    private val taskToNodeMap = IdentityHashMap<BuildTask, Node<BuildTask>>()

    val root: Node<BuildTask>

    private fun taskToNode(task: BuildTask, path: List<BuildTask>): Node<BuildTask> {
        // A node is cached only after all its dependencies are built. A task still on the current
        // path is therefore never found here, and it falls through to the cycle check.
        taskToNodeMap[task]?.let { return it } // Have a cache so trees are actually graphs and we don't recurse very deep.
        val uniqueDependencies = task.dependencies.toSet()
        if (uniqueDependencies.isEmpty()) return Node(task, listOf()).also { node ->
            taskToNodeMap[task] = node
        }
        // Report the cycle, closed by the repeated task.
        if (path.contains(task))
            throw CircularDependencyException(path.subList(path.indexOf(task), path.size) + task)
        return Node(task, uniqueDependencies.map { taskToNode(it, path + task) }).also { node ->
            taskToNodeMap[task] = node
        }
    }

    init {
        this.root = taskToNode(root, listOf())
    }

    class Node<T : Any>(val content: T, val dependencies: List<Node<T>>) {
        /**
         * This counts a shared node once per path that reaches it. For a→b, a→c, b→d and c→d this
         * gives 5, while numberOfUniqueNodes gives 4.
         */
        val numberOfNodes: Int = 1 + dependencies.fold(0) { acc, node -> acc + node.numberOfNodes }
        val numberOfUniqueNodes: Int
            get() {
                val nodeSet = HashSet<T>()
                LinkedList<Node<T>>().apply {
                    add(this@Node)
                    while (isNotEmpty()) {
                        val node = pop()
                        if (nodeSet.add(node.content)) addAll(node.dependencies)
                    }
                }
                return nodeSet.size
            }


        /**
         * The mapper gets the source node and the already mapped contents of its dependencies. A
         * shared node is mapped again under each parent, so every parent gets its own copy.
         */
        fun <R : Any> map(mapper: (node: Node<T>, dependencies: List<R>) -> R): Node<R> {
            // TODO: See if we can convert this to iterative algorithm.
            fun mapInner(node: Node<T>): Node<R> {
                val mappedDeps = node.dependencies.map(::mapInner)
                return Node(
                    content = mapper(node, mappedDeps.map(Node<R>::content)),
                    dependencies = mappedDeps
                )
            }
            return mapInner(this)
        }

        fun forEach(body: (Node<T>) -> Unit) {
            fun forEachInner(node: Node<T>) {
                node.dependencies.forEach { forEachInner(it) }
                body(node)
            }
            forEachInner(this)
        }
    }

    companion object {
        fun taskPathToString(path: List<BuildTask>) =
            path.joinToString(separator = " ➤ ", transform = { it.cliName })
    }
}
