package com.alnovel.android.pocketpro.Presenter.IView;

/**
 * MVP模式是由MVC模式衍生而来，MVP是为了降低耦合度，做到View与Model之间通信的完全隔离，
 * 另外View与Model之间的通信工作统一由Presenter来过渡。
 * 定义IView是为了让Presenter减少对自身的依赖
 */

public interface IView {
}
