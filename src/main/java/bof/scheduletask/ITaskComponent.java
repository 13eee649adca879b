package bof.scheduletask;

/**
 *    表示一个任务组件，它可以是一个单一的任务也可以是包含多个子任务的复合任务
 *
 */

public interface ITaskComponent {
	
}
